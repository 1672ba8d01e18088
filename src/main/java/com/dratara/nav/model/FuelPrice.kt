/*
 * One station's price for a fuel type at a coordinate; currency defaults to EUR, timestamp to
 * construction time, flags to false.
 */
package com.dratara.nav.model

data class FuelPrice(
    val id: String,
    val lat: Double,
    val lng: Double,
    val stationName: String,
    val fuelType: String,
    val price: Double,
    val currency: String = "EUR",
    val timestamp: Long = System.currentTimeMillis(),
    val userSubmitted: Boolean = false,
    val isVerified: Boolean = false
)
