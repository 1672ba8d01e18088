/*
 * Shows a dialog in which the user rates a fuel station on three scales and may type a price. The
 * slider values and the typed price are held in remembered Compose state inside the dialog. On
 * submit, onPrice is called first, and only when the text parses as a number; onSubmit is called
 * next with a new rating that has a random UUID id. Cancel and outside taps only call onDismiss.
 */
package com.dratara.nav.ui.ratings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dratara.nav.R
import com.dratara.nav.model.FuelPrice
import com.dratara.nav.model.GasStationRating
import java.util.UUID

/**
 * Submit never calls onDismiss itself, so closing the dialog after submitting is up to the
 * callbacks.
 */
@Composable
fun RateStationDialog(
    station: FuelPrice,
    onDismiss: () -> Unit,
    onSubmit: (GasStationRating) -> Unit,
    onPrice: (FuelPrice) -> Unit
) {
    // Each score starts at the middle value 3. Remember keeps the values across recompositions,
    // but they reset once the dialog leaves composition.
    var priceRating by remember { mutableFloatStateOf(3f) }
    var cleanRating by remember { mutableFloatStateOf(3f) }
    var serviceRating by remember { mutableFloatStateOf(3f) }
    // Kept as raw text, so an empty or non-numeric entry such as "abc" skips onPrice while the
    // rating is still sent.
    var userPrice by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(station.stationName) },
        text = {
            Column {
                // Free text; on submit a text that parses as a number goes on as this station's price.
                OutlinedTextField(value = userPrice, onValueChange = { userPrice = it }, label = { Text(stringResource(R.string.price_per_liter)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(12.dp))
                RatingSlider(stringResource(R.string.price_rating), priceRating) { priceRating = it }
                RatingSlider(stringResource(R.string.cleanliness), cleanRating) { cleanRating = it }
                RatingSlider(stringResource(R.string.service), serviceRating) { serviceRating = it }
            }
        },
        confirmButton = {
            Button(onClick = {
                userPrice.toDoubleOrNull()?.let { onPrice(station.copy(price = it, userSubmitted = true)) }
                onSubmit(GasStationRating(UUID.randomUUID().toString(), station.lat, station.lng, station.stationName, priceRating = priceRating, cleanRating = cleanRating, serviceRating = serviceRating))
            }) { Text(stringResource(R.string.submit)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/**
 * Draws a star label above a five-position slider, and each move is passed straight up through
 * onChanged.
 */
@Composable
private fun RatingSlider(label: String, value: Float, onChanged: (Float) -> Unit) {
    // toInt truncates, but the slider snaps to whole values, so 3f gives three filled and two
    // empty stars.
    Text(stringResource(R.string.rating_stars, label, "★".repeat(value.toInt()), "☆".repeat(5 - value.toInt())))
    // Ratings from 1 to 5 in whole steps
    Slider(value = value, onValueChange = onChanged, valueRange = 1f..5f, steps = 3)
}
