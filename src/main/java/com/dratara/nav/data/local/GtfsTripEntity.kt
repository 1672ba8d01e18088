package com.dratara.nav.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Trips are keyed per feed; serviceId points at the feed's gtfs_calendar row.
 */
@Entity(tableName = "gtfs_trips", primaryKeys = ["tripId", "feedId"])
data class GtfsTripEntity(
    val tripId: String,
    val routeId: String,
    val serviceId: String,
    @ColumnInfo(name = "tripHeadsign") val headsign: String = "",
    val directionId: Int = 0,
    val feedId: String
)
