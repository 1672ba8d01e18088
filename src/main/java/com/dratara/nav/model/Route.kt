/*
 * Holds one route's totals, polyline, instructions and travel profile, defaulting to "car".
 */
package com.dratara.nav.model

data class Route(
    val distance: Double,
    val duration: Double,
    val polyline: List<List<Double>>,
    val instructions: List<Instruction>,
    val profile: String = "car",
)
