/*
 * Room row for one scheduled arrival and departure of a trip at a stop.
 */
package com.dratara.nav.data.local

import androidx.room.Entity

/**
 * stopSequence is part of the key, so a trip that visits the same stop twice keeps both visits.
 */
@Entity(tableName = "gtfs_stop_times", primaryKeys = ["tripId", "stopId", "feedId", "stopSequence"])
data class GtfsStopTimeEntity(
    val tripId: String,
    val stopId: String,
    val arrivalTime: String = "",    // HH:MM:SS
    val departureTime: String = "",  // HH:MM:SS
    val stopSequence: Int,
    val feedId: String
)
