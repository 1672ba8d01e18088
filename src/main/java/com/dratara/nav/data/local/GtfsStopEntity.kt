package com.dratara.nav.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keys include feedId, so the same stopId may exist in several feeds.
 */
@Entity(tableName = "gtfs_stops", primaryKeys = ["stopId", "feedId"])
data class GtfsStopEntity(
    val stopId: String,
    val stopName: String,
    @ColumnInfo(name = "stop_lat") val stopLat: Double,
    @ColumnInfo(name = "stop_lon") val stopLon: Double,
    val stopCode: String = "",
    val feedId: String,
    val zoneId: String = ""
)
