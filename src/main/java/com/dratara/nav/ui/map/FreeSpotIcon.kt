/*
 * Draws a parking icon whose tint depends on nearParkedCar, with one colour near the parked car
 * and another otherwise; the flag is fixed at construction, so a change needs a new instance.
 */
package com.dratara.nav.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class FreeSpotIcon(
    private val nearParkedCar: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Filled.LocalParking,
            contentDescription = "Free spot",
            tint = Color(if (nearParkedCar) 0xFF81C784 else 0xFF555555),
        )
    }
}
