/*
 * Shows an AlertDialog that edits a working copy of the stored AppSettings and writes it back only
 * when Save is pressed. Each switch and radio row replaces s with a copy that changes one field,
 * and recomposition redraws every row from s. The two fuel fields are held as raw text and parsed
 * only on Save. Save writes through SettingsStore and then passes the same value to onSaved;
 * Cancel or dismissing only calls onDismiss and leaves the store untouched.
 */
package com.dratara.nav.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.dratara.nav.R
import com.dratara.nav.model.AppSettings
import com.dratara.nav.model.RoutingProvider
import com.dratara.nav.model.SharingMode
import com.dratara.nav.util.SettingsStore

/**
 * Edits the settings the app reads and saves them with SettingsStore; the fields it does not show
 * keep their stored values.
 */
@Composable
fun SettingsDialog(onDismiss: () -> Unit, onSaved: (AppSettings) -> Unit) {
    val context = LocalContext.current
    // remember keeps one store and one loaded snapshot for as long as the dialog stays composed,
    // so edits survive recomposition and load() runs once rather than on every redraw.
    val store = remember { SettingsStore(context) }
    var s by remember { mutableStateOf(store.load()) }
    // The text is kept apart from s so the user can type partial input such as "6." or clear the
    // field; a stored 6.5 starts out as "6.5".
    var consumption by remember { mutableStateOf(s.fuelConsumption.toString()) }
    var price by remember { mutableStateOf(s.fuelPrice.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Heading(R.string.routing_provider)
                // These two rows act as one radio group: each is selected only when s holds its
                // provider, so choosing one deselects the other.
                ChoiceRow(stringResource(R.string.routing_valhalla), s.routingProvider == RoutingProvider.VALHALLA) { s = s.copy(routingProvider = RoutingProvider.VALHALLA) }
                ChoiceRow(stringResource(R.string.routing_tomtom), s.routingProvider == RoutingProvider.TOMTOM) { s = s.copy(routingProvider = RoutingProvider.TOMTOM) }
                Heading(R.string.route_preferences)
                // Each switch row copies s with one field changed; the new s triggers
                // recomposition, which redraws the switch in its new position.
                SwitchRow(R.string.avoid_tolls, s.avoidTolls) { s = s.copy(avoidTolls = it) }
                SwitchRow(R.string.avoid_ferries, s.avoidFerries) { s = s.copy(avoidFerries = it) }
                SwitchRow(R.string.avoid_motorways, s.avoidMotorways) { s = s.copy(avoidMotorways = it) }
                SwitchRow(R.string.voice_guidance, s.voiceGuidance) { s = s.copy(voiceGuidance = it) }
                SwitchRow(R.string.night_mode, s.nightMode) { s = s.copy(nightMode = it) }
                // The Decimal keyboard only suggests digits; any text can still be entered, which
                // is why Save parses it with a fallback.
                OutlinedTextField(consumption, { consumption = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.fuel_consumption)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(price, { price = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.fuel_price_label)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                Heading(R.string.sharing_title)
                // There is one radio row per SharingMode entry, in declaration order, labelled
                // with the entry's label, so a new entry appears here without changes to the
                // dialog.
                SharingMode.entries.forEach { mode -> ChoiceRow(mode.label, s.sharingMode == mode) { s = s.copy(sharingMode = mode) } }
                SwitchRow(R.string.parking_spot_sharing, s.parkingSpotEnabled) { s = s.copy(parkingSpotEnabled = it) }
                Heading(R.string.map_layers)
                SwitchRow(R.string.layer_3d_buildings, s.show3DBuildings) { s = s.copy(show3DBuildings = it) }
                SwitchRow(R.string.layer_parking_spots, s.showParkingSpots) { s = s.copy(showParkingSpots = it) }
                SwitchRow(R.string.layer_traffic_incidents, s.showTrafficIncidents) { s = s.copy(showTrafficIncidents = it) }
                SwitchRow(R.string.layer_traffic_flow, s.showTrafficFlow) { s = s.copy(showTrafficFlow = it) }
                SwitchRow(R.string.layer_transit_stops, s.showTransitStops) { s = s.copy(showTransitStops = it) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // A number that does not parse keeps the stored value.
                val saved = s.copy(
                    fuelConsumption = consumption.toFloatOrNull() ?: s.fuelConsumption,
                    fuelPrice = price.toFloatOrNull() ?: s.fuelPrice,
                )
                store.save(saved)
                onSaved(saved)
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Section title drawn in the theme's small title style and primary colour.
 */
@Composable
private fun Heading(labelRes: Int) {
    Text(stringResource(labelRes), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun SwitchRow(labelRes: Int, checked: Boolean, onChanged: (Boolean) -> Unit) {
    // toggleable on the whole row makes the label and the switch one click target. The Switch gets
    // onCheckedChange = null, so the row alone handles the click and the switch only shows the
    // state.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChanged), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(labelRes), Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // selectable on the whole row makes the label clickable too. The RadioButton has onClick =
    // null, so it only shows the selection and the row reports the click.
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
