/*
 * Holds one traffic incident at a coordinate and maps its type string to an icon resource name and
 * a marker color, sending any unlisted type to the hazard icon and color.
 */
package com.dratara.nav.model

data class TrafficIncident(
    val id: String,
    val lat: Double,
    val lng: Double,
    val type: String, // accident, roadworks, closure, weather, congestion; anything else is a hazard
    val severity: Int = 1,
    val description: String = "",
    val source: String = "",
    val startTime: Long = System.currentTimeMillis(),
    val endTime: Long = 0L, // 0 = ongoing
    val roadName: String = "",
    val affectedDirection: String = "both"
) {
    /**
     * Reads the clock on every access; an endTime of 0 means ongoing, so the incident stays active
     * until a nonzero endTime has passed.
     */
    val isActive: Boolean
        get() = endTime == 0L || endTime > System.currentTimeMillis()

    val iconResName: String
        get() = when (type) {
            "accident" -> "ic_traffic_accident"
            "roadworks" -> "ic_traffic_roadworks"
            "closure" -> "ic_traffic_closure"
            "weather" -> "ic_traffic_weather"
            "congestion" -> "ic_traffic_congestion"
            else -> "ic_traffic_hazard"
        }

    /**
     * Each value has alpha 0xFF before toInt, giving an opaque ARGB color int.
     */
    val markerColor: Int
        get() = when (type) {
            "accident" -> 0xFFE53935.toInt()
            "roadworks" -> 0xFFFB8C00.toInt()
            "closure" -> 0xFF424242.toInt()
            "weather" -> 0xFF1E88E5.toInt()
            "congestion" -> 0xFFD84315.toInt()
            else -> 0xFF8E24AA.toInt()
        }
}
