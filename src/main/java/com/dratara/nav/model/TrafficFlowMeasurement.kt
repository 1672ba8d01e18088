/*
 * One road-speed reading at a location, with a congestion score derived from it.
 */
package com.dratara.nav.model

data class TrafficFlowMeasurement(
    val siteId: String = "",
    val lat: Double,
    val lng: Double,
    val roadName: String = "",
    val speed: Double,
    val vehicleFlow: Int = 0,
    val speedLimit: Double = 0.0,
    val freeFlowSpeed: Double = 0.0,
    val confidence: Double = 1.0,
    val measuredAt: Long = System.currentTimeMillis(),
) {
    val jamFactor: Float get() {
        val baseline = if (freeFlowSpeed > 0) freeFlowSpeed else speedLimit
        // Speed 30 against baseline 60 gives 0.5; speeds above the baseline clamp to 0, and no
        // positive baseline gives 0.
        return if (baseline > 0) (1f - speed.toFloat() / baseline.toFloat()).coerceIn(0f, 1f)
        else 0f
    }
}
