package com.dratara.nav.util

import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * The result is only an estimate from longitude; latitude is not used, so political borders and
 * half-hour zones are ignored.
 */
object TimezoneUtil {
    /**
     * Finds a timezone based on longitude. Each 15 degrees of longitude
     * roughly corresponds to 1 hour of time shift.
     */
    fun getTimezoneName(lat: Double, lng: Double): String {
        // Rough estimation of UTC offset in milliseconds, rounded to whole hours as zones have them
        val offsetMillis = (lng / 15.0).roundToInt() * 3600 * 1000
        
        // Find a timezone that matches this offset
        val timezones = TimeZone.getAvailableIDs(offsetMillis)
        
        // Prefer a zone currently in daylight time, then any zone with this offset;
        // fall back to a plain GMT offset if none is known
        val tz = timezones.firstOrNull {
            val zone = TimeZone.getTimeZone(it)
            zone.observesDaylightTime() && zone.inDaylightTime(Date())
        } ?: timezones.firstOrNull()
            
        // For example lng 37.5 rounds to 10800000 ms; the fallback would print "GMT+3".
        return tz?.let { TimeZone.getTimeZone(it).displayName } 
            ?: "GMT${if (offsetMillis >= 0) "+" else ""}${offsetMillis / 3600000}"
    }
}
