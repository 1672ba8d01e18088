package com.dratara.nav.model

/** A complete public transit route with multiple legs */
data class TransitItinerary(
    val duration: Long,
    val startTime: String,
    val endTime: String,
    val transfers: Int,
    val legs: List<TransitLeg>
)
