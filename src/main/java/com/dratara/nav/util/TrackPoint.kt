/*
 * Immutable record of one track position, with elevation defaulting to zero and time defaulting to
 * the creation moment in epoch milliseconds.
 */
package com.dratara.nav.util

data class TrackPoint(
    val lat: Double,
    val lng: Double,
    val elevation: Double = 0.0,
    val time: Long = System.currentTimeMillis()
)
