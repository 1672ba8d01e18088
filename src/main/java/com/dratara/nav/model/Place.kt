package com.dratara.nav.model

/** A point of interest. */
data class Place(
    val id: String,
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val category: String = "",
    val phone: String? = null,
    val website: String? = null,
    val openingHours: String? = null,
)
