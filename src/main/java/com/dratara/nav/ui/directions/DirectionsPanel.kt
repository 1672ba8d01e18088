/*
 * Renders the turn-by-turn navigation card and a dialog asking whether a reported warning is still
 * present. DirectionsPanel reads and writes the step index held in the caller's MutableIntState,
 * so a Next press here moves every other reader of that state too. It shows the matching
 * instruction, lists every step, and speaks instructions through one remembered TtsHelper, both
 * automatically and through Repeat. WarningVerificationDialog only reports the user's answer
 * through callbacks and leaves every state change to the caller.
 */
package com.dratara.nav.ui.directions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratara.nav.R
import com.dratara.nav.model.Route
import com.dratara.nav.model.Warning
import com.dratara.nav.util.TtsHelper

@Composable
fun DirectionsPanel(
    route: Route,
    onStopNavigation: () -> Unit,
    onStartNavigation: () -> Unit,
    currentStepIndexState: MutableIntState,
    voiceGuidance: Boolean = true
) {
    // The map screen's step index, which the HUD and the arrival time read too; getOrNull below
    // turns an out-of-range index into null rather than throwing.
    var currentStepIndex by currentStepIndexState
    // Null when the route has no instructions or the index is past the end, and then the
    // current-step card and all speech are skipped.
    val current = route.instructions.getOrNull(currentStepIndex)
    val context = LocalContext.current
    // Fetched once per composition slot, so recomposing for a new step index reuses the same
    // TtsHelper instead of asking for it again.
    val tts = remember { TtsHelper.getInstance(context) }

    // Speak the current instruction when it changes and voiceGuidance is on
    LaunchedEffect(currentStepIndex, voiceGuidance) {
        // The effect runs only when currentStepIndex or voiceGuidance changes, not when route
        // alone changes, and it uses the current value read in that composition.
        if (voiceGuidance && current != null) {
            // A blank street name picks the shorter template; the distance is truncated, so 149.9
            // is spoken as 149.
            val text = if (current.streetName.isNotBlank()) {
                context.getString(R.string.tts_step_on, current.instruction, current.streetName, current.distance.toInt())
            } else {
                context.getString(R.string.tts_step, current.instruction, current.distance.toInt())
            }
            tts.speak(text)
        }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.navigation_title),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(R.string.route_distance_time, route.distance.toInt(), (route.duration / 60).toInt()),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            if (current != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                ) {
                    InstructionContent(instruction = current, context = context)
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The step list is capped at 150 dp and scrolls past that, so a long route cannot push
            // the buttons off the card.
            LazyColumn(
                modifier = Modifier.heightIn(max = 150.dp)
            ) {
                // Rebuilt on each run of the list content, pairing every instruction with its
                // position for DirectionsPanelItem, which receives the whole list together with
                // the current index.
                val indexedInstructions = route.instructions.withIndex().toList()
                items(indexedInstructions.size) { index ->
                    DirectionsPanelItem(
                        indexedInstructions = indexedInstructions,
                        currentStepIndex = currentStepIndex,
                        context = context,
                        index = index,
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(onClick = onStopNavigation) {
                    Text(stringResource(R.string.stop_navigation))
                }
                Button(onClick = { 
                    if (currentStepIndex < route.instructions.size - 1) currentStepIndex++ 
                }) {
                    Text(stringResource(R.string.next))
                }
                OutlinedButton(
                    onClick = {
                        current?.let {
                            // Builds the same sentence as the automatic announcement, so Repeat
                            // speaks exactly what was last announced for this step, even when
                            // voiceGuidance is off.
                            val text = if (it.streetName.isNotBlank()) {
                                context.getString(R.string.tts_step_on, it.instruction, it.streetName, it.distance.toInt())
                            } else {
                                context.getString(R.string.tts_step, it.instruction, it.distance.toInt())
                            }
                            tts.speak(text)
                        }
                    }
                ) {
                    Text(stringResource(R.string.repeat))
                }
            }
        }
    }
}

@Composable
fun WarningVerificationDialog(
    warning: Warning,
    onDismiss: () -> Unit,
    onResponse: (Boolean) -> Unit
) {
    // Tapping outside the dialog calls onDismiss and never onResponse, so the caller can tell a
    // dismissal apart from an explicit No.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.warning_still_there, warning.type.label.lowercase())) },
        text = { Text(stringResource(R.string.warning_still_there_body, warning.type.label.lowercase())) },
        confirmButton = {
            Button(onClick = { onResponse(true) }) {
                Text(stringResource(R.string.warning_yes))
            }
        },
        dismissButton = {
            TextButton(onClick = { onResponse(false) }) {
                Text(stringResource(R.string.warning_no))
            }
        }
    )
}
