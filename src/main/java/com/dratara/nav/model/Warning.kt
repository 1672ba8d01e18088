/*
 * Records one road warning at a coordinate; timestamp defaults to wall-clock milliseconds when the
 * object is built.
 */
package com.dratara.nav.model

data class Warning(
    val id: String,
    val lat: Double,
    val lng: Double,
    val type: WarningType,
    val severity: Int = 1,
    val timestamp: Long = System.currentTimeMillis(),
    val confirmedCount: Int = 0,
    val deniedCount: Int = 0,
    val message: String = "",
    val isSimulated: Boolean = false
)
