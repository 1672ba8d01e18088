/*
 * Parked position; time is taken at construction, and copy() keeps the earlier value.
 */
package com.dratara.nav.model

data class ParkedCar(
    val lat: Double,
    val lng: Double,
    val time: Long = System.currentTimeMillis()
)
