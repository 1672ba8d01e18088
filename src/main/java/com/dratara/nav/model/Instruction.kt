/*
 * One route step; turn angle, street name and lane list are optional defaults.
 */
package com.dratara.nav.model

data class Instruction(
    val distance: Double,
    val duration: Double,
    val instruction: String,
    val turnAngle: Float = 0f,
    val streetName: String = "",
    val lanes: List<Lane>? = null
)
