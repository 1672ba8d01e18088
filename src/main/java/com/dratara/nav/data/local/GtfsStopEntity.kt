/*
 * Room row for one stop in a feed, with position, public code and fare zone.
 */
package com.dratara.nav.data.local

import androidx.room.Entity

@Entity(tableName = "gtfs_stops", primaryKeys = ["stopId", "feedId"])
data class GtfsStopEntity(
    val stopId: String,
    val stopName: String,
    val stopLat: Double,
    val stopLon: Double,
    val stopCode: String = "",
    val feedId: String,
    val zoneId: String = ""
)
