/*
 * Draws a white icon for the parking button, choosing its glyph by whether a parked car is stored
 * in the shared state.
 */
package com.dratara.nav.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dratara.nav.model.ParkedCar

internal class ParkingIcon(
    private val parkedCar: MutableState<ParkedCar?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Because parkedCar.value is read during composition, setting or clearing the car
        // recomposes this icon: MyLocation while one is stored, LocalParking when null.
        Icon(
            imageVector = if (parkedCar.value != null) Icons.Filled.MyLocation else Icons.Filled.LocalParking,
            contentDescription = "Parking",
            tint = Color.White,
        )
    }
}
