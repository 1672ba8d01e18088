/*
 * Holds vehicle plate and permit traits and derives plate parity from them.
 */
package com.dratara.nav.model

/**
 * Data class representing vehicle plate and permit information.
 */
data class PlateInfo(
    val plateLastDigit: String = "",
    val emissionClass: String = "",
    val isElectric: Boolean = false,
    val isHybrid: Boolean = false,
    val hasPermit: Boolean = false
) {
    val isEven: Boolean
        get() {
            // Non-digits are skipped; e.g. "4A7" gives 7, odd; with no digit, isEven is false.
            val digit = plateLastDigit.filter { it.isDigit() }.lastOrNull()?.digitToIntOrNull()
            return digit?.let { it % 2 == 0 } ?: false
        }

    val isOdd: Boolean
        get() = !isEven
}
