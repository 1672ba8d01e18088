/*
 * Crash position, epoch-millisecond time and speed, with sentToServer defaulting to false.
 */
package com.dratara.nav.model

data class CrashAlert(
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    val speed: Float,
    val sentToServer: Boolean = false
)
