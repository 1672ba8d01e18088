package com.dratara.nav.ui.map

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dratara.nav.R
import com.dratara.nav.model.Route

internal class RouteSummaryText(
    private val r: Route,
    private val i: Int,
    private val fuelConsumption: Float,
    private val fuelPrice: Float
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = stringResource(id = R.string.route_summary, (i + 1), r.distance.toInt().coerceAtLeast(1), (r.duration / 60).toInt(), String.format("%.1f", (r.distance.toInt().coerceAtLeast(1) / 100.0) * fuelConsumption * fuelPrice)),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
