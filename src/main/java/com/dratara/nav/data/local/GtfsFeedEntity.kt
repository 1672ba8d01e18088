/*
 * Room row recording one downloaded feed, with its source, a region reference point and counts of
 * its stops, routes and trips.
 */
package com.dratara.nav.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gtfs_feeds")
data class GtfsFeedEntity(
    @PrimaryKey val id: String,
    val name: String,
    val sourceUrl: String,
    val regionLat: Double,
    val regionLng: Double,
    val downloadedAt: Long = System.currentTimeMillis(),
    val stopCount: Int = 0,
    val routeCount: Int = 0,
    val tripCount: Int = 0
)
