/*
 * Holds one transit stop's identity, coordinates, stop kind, served lines and operator.
 */
package com.dratara.nav.model

data class TransitStop(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val type: TransitStopType,
    val lines: List<String> = emptyList(),
    val operator: String = ""
)
