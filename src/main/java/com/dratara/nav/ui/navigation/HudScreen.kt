/*
 * Renders a full-screen heads-up navigation view that is mirrored horizontally so it reads
 * correctly when reflected. Remaining distance and a fallback minute estimate are derived at the
 * top from the route's instructions, starting at the current step, and shown beneath large speed
 * and maneuver text. The caller owns all state. This composable only reads its parameters and
 * reports an exit through onDismiss. A new speed or step index recomposes the screen and
 * recomputes every derived value.
 */
package com.dratara.nav.ui.navigation

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratara.nav.R
import com.dratara.nav.model.Route

/**
 * HUD (Heads-Up Display) mode — shown during active navigation.
 * Large text optimized for dashboard/windshield readability.
 * The whole screen is mirrored horizontally for windshield projection.
 *
 * Shows only essential navigation info, speed, and next maneuver.
 */
@Composable
fun HudScreen(
    currentSpeed: Double,
    currentLocation: Location?,
    route: Route?,
    currentStepIndex: Int,
    arrivalTime: String,
    onDismiss: () -> Unit
) {
    // The context formats the strings that take arguments, such as step distance and minutes.
    val context = LocalContext.current
    // getOrNull returns null when the route is null or the index is past the last instruction.
    // That hides the maneuver block instead of throwing.
    val currentStep = route?.instructions?.getOrNull(currentStepIndex)
    // Sums the distances of the current step and every later one, then divides by 1000 to get
    // kilometres. For example, steps of 400, 800 and 300 with index 1 give 1.1. An index beyond
    // the list makes drop return an empty list, so the result is 0.
    val remainingDistance = route?.instructions?.drop(currentStepIndex)
        ?.sumOf { it.distance }?.div(1000.0) ?: 0.0
    // Above a speed of 1, the estimate is kilometres divided by speed, times 60. For example, 1.1
    // km at 33 gives 2 minutes. Otherwise it falls back to the summed step durations divided by
    // 60. coerceAtLeast(1) keeps the value from ever showing 0, even with no route.
    val remainingMinutes = if (currentSpeed > 1 && remainingDistance > 0) {
        ((remainingDistance / currentSpeed) * 60).toInt().coerceAtLeast(1)
    } else {
        ((route?.instructions?.drop(currentStepIndex)?.sumOf { it.duration } ?: 0.0) / 60).toInt().coerceAtLeast(1)
    }

    // The background comes before graphicsLayer in the chain, and scaleX = -1 flips all drawn
    // content of this Box, including the button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .graphicsLayer(scaleX = -1f, scaleY = 1f), // Mirror for HUD windshield projection
        contentAlignment = Alignment.TopStart
    ) {
        // Main HUD content:
        // 1. Speed (always visible, critical)
        // 2. Current maneuver
        // 3. ETA + distance (essential metrics)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Speed — HUGE, most critical
            Text(
                text = "${currentSpeed.toInt()}",
                fontSize = 96.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
            // The speed above is truncated by toInt, so 59.9 shows as 59, labelled with this fixed
            // unit.
            Text(
                text = stringResource(R.string.kmh),
                fontSize = 24.sp,
                color = Color(0xFF9AA0A6)
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Current maneuver
            if (currentStep != null) {
                Text(
                    text = currentStep.instruction,
                    fontSize = 28.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                // A blank street name is replaced by the step's own distance, truncated to whole
                // metres.
                Text(
                    text = currentStep.streetName.ifBlank {
                        context.getString(R.string.distance_m, currentStep.distance.toInt())
                    },
                    fontSize = 20.sp,
                    color = Color(0xFF8AB4F8)
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Bottom: ETA + distance — simple row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // ETA
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.eta),
                        fontSize = 16.sp,
                        color = Color(0xFF9AA0A6)
                    )
                    // A non-blank arrivalTime always wins. Only a blank one falls back to the
                    // computed remainingMinutes.
                    Text(
                        text = arrivalTime.ifBlank { context.getString(R.string.eta_min, remainingMinutes) },
                        fontSize = 24.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Distance remaining
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.dist),
                        fontSize = 16.sp,
                        color = Color(0xFF9AA0A6)
                    )
                    // From 1 km up, whole kilometres are shown truncated, so 2.7 shows as 2. Below
                    // that, the value is converted to metres, so 0.45 shows as 450.
                    Text(
                        text = if (remainingDistance >= 1) context.getString(
                            R.string.hud_dist_km,
                            remainingDistance.toInt()
                        ) else context.getString(
                            R.string.hud_dist_m,
                            (remainingDistance * 1000).toInt()
                        ),
                        fontSize = 24.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Dismiss button (top-start of the mirrored Box)
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
        ) {
            // The button is declared after the Column, so it is drawn over the HUD content at the
            // Box's top-start corner.
            Text(stringResource(R.string.exit_hud))
        }
    }
}
