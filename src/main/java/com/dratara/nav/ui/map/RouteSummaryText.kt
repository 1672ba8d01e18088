/*
 * Formats one route's summary line from its number, distance, duration and estimated fuel cost.
 */
package com.dratara.nav.ui.map

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dratara.nav.R
import com.dratara.nav.model.Route

internal class RouteSummaryText(
    private val route: Route,
    private val index: Int,
    private val fuelConsumption: Float,
    private val fuelPrice: Float
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The index is shown 1-based, distance is clamped to at least 1, and minutes truncate (125
        // gives 2). Cost is distance/100 × consumption × price, so 250, 6.0 and 1.5 give 22.5,
        // with the decimal mark set by the default locale.
        Text(
            text = stringResource(id = R.string.route_summary, (index + 1), route.distance.toInt().coerceAtLeast(1), (route.duration / 60).toInt(), String.format("%.1f", (route.distance.toInt().coerceAtLeast(1) / 100.0) * fuelConsumption * fuelPrice)),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
