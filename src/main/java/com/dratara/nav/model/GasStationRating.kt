/*
 * A station's rating summary at a coordinate; every score and the rating count default to zero
 * unless supplied.
 */
package com.dratara.nav.model

data class GasStationRating(
    val id: String,
    val lat: Double,
    val lng: Double,
    val stationName: String,
    val avgRating: Float = 0f,
    val totalRatings: Int = 0,
    val priceRating: Float = 0f,
    val cleanRating: Float = 0f,
    val serviceRating: Float = 0f
)
