package com.dratara.nav.data.local

import androidx.room.Entity

/**
 * Dates are GTFS YYYYMMDD text, so string order matches date order; each weekday is 1 when the
 * service runs on it, else 0.
 */
@Entity(tableName = "gtfs_calendar", primaryKeys = ["serviceId", "feedId"])
data class GtfsCalendarEntity(
    val serviceId: String,
    val startDate: String,
    val endDate: String,
    val monday: Int = 0,
    val tuesday: Int = 0,
    val wednesday: Int = 0,
    val thursday: Int = 0,
    val friday: Int = 0,
    val saturday: Int = 0,
    val sunday: Int = 0,
    val feedId: String
)
