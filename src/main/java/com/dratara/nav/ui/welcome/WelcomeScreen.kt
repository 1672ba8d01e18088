/*
 * Runs an onboarding wizard that shows one step at a time and collects an emergency contact and a
 * sharing mode. WelcomeScreen owns all the state: a step counter and the two answers, kept with
 * remember. It passes the current values down to stateless step composables and gets edits back
 * through callbacks. Back and Next only move the counter. The final step is the only place that
 * builds AppSettings, with hasSeenWelcome set to true, and hands it to onFinished.
 */
package com.dratara.nav.ui.welcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dratara.nav.R
import com.dratara.nav.model.AppSettings
import com.dratara.nav.model.SharingMode

/**
 * WelcomeScreen: onboarding tutorial.
 *
 * 7 steps covering data sources, sensors, emergency contact,
 * sharing mode and permissions.
 */
@Composable
fun WelcomeScreen(onFinished: (AppSettings) -> Unit) {
    // One-based step number matching the when branches 1 to 7. The Back and Next guards keep it in
    // that range. There is no else branch, so any other value would show no step content.
    var step by remember { mutableIntStateOf(1) }
    // Starts empty and is passed unchanged into AppSettings at the last step. Nothing here checks
    // that it is a valid phone number.
    var emergencyContact by remember { mutableStateOf("") }
    // If the user presses Next through step 5 without tapping a card, LOCAL_ONLY is what gets
    // saved.
    var sharingMode by remember { mutableStateOf(SharingMode.LOCAL_ONLY) }

    // The verticalScroll modifier lets a tall step, such as the permission list with its five
    // lines, scroll on short screens instead of being cut off.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the branch for the current step is composed. The answers survive moving between
        // steps because they live in WelcomeScreen, not in the step composables. For example, a
        // number typed at step 4 is still there after going on to step 6 and back to step 4.
        when (step) {
            1 -> StepTitle(
                title = stringResource(R.string.welcome_title),
                body = stringResource(R.string.welcome_subtitle),
            )
            2 -> StepTitle(
                title = stringResource(R.string.welcome_data_sources_title),
                body = stringResource(R.string.welcome_data_sources_body),
            )
            3 -> StepTitle(
                title = stringResource(R.string.welcome_sensors_title),
                body = stringResource(R.string.welcome_sensors_body),
            )
            // Each keystroke goes through onChanged into emergencyContact, which recomposes this
            // screen and feeds the new text back into the field.
            4 -> EmergencyContactStep(
                contact = emergencyContact,
                onChanged = { emergencyContact = it },
            )
            5 -> SharingStep(
                mode = sharingMode,
                onChanged = { sharingMode = it },
            )
            6 -> PermissionsStep()
            // The lambda reads emergencyContact and sharingMode when the button is tapped, so it
            // saves the latest answers rather than the values from an earlier step.
            7 -> DoneStep(
                onFinished = {
                    val settings = AppSettings(
                        emergencyContact = emergencyContact,
                        sharingMode = sharingMode,
                        hasSeenWelcome = true,
                    )
                    onFinished(settings)
                },
            )
        }

        Spacer(Modifier.height(32.dp))

        // Navigation buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // At step 1 a 1dp Spacer stands in for the Back button. With SpaceBetween, it keeps
            // Next pushed to the right edge instead of sitting alone at the start.
            if (step > 1) {
                OutlinedButton(onClick = { step-- }) {
                    Text(stringResource(R.string.back))
                }
            } else {
                Spacer(Modifier.width(1.dp))
            }

            // Next is hidden at step 7, so the counter never goes past 7. Leaving that step is
            // only possible through DoneStep's button or Back.
            if (step < 7) {
                Button(onClick = { step++ }) {
                    Text(stringResource(R.string.next))
                }
            }
            // Step 7 finish button is inside DoneStep
        }
    }
}

/**
 * It has no layout of its own, so both texts are placed in WelcomeScreen's Column and are centered
 * horizontally by it.
 */
@Composable
private fun StepTitle(title: String, body: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.headlineLarge,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(16.dp))
    Text(
        text = body,
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
    )
}

/**
 * The Phone keyboard type only changes the on-screen keyboard and does not restrict what can be
 * entered.
 */
@Composable
private fun EmergencyContactStep(contact: String, onChanged: (String) -> Unit) {
    Text(
        text = stringResource(R.string.welcome_emergency_title),
        style = MaterialTheme.typography.headlineSmall,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(16.dp))
    Text(
        text = stringResource(R.string.welcome_emergency_body),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = contact,
        onValueChange = onChanged,
        label = { Text(stringResource(R.string.emergency_contact)) },
        placeholder = { Text(stringResource(R.string.welcome_phone_hint)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // Skip only clears any text already typed by reporting an empty string. It does not change the
    // step, so the user still presses Next to continue.
    TextButton(onClick = { onChanged("") }) {
        Text(stringResource(R.string.skip))
    }
}

/**
 * The two cards work like radio buttons. The card whose mode equals the current mode gets the
 * primaryContainer color, and tapping a card reports its own mode through onChanged.
 */
@Composable
private fun SharingStep(mode: SharingMode, onChanged: (SharingMode) -> Unit) {
    Text(
        text = stringResource(R.string.welcome_sharing_title),
        style = MaterialTheme.typography.headlineSmall,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(16.dp))
    Text(
        text = stringResource(R.string.welcome_sharing_body),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(16.dp))
    Card(
        onClick = { onChanged(SharingMode.LOCAL_ONLY) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (mode == SharingMode.LOCAL_ONLY)
                MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surface
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(R.string.welcome_local_only), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.welcome_local_only_desc), style = MaterialTheme.typography.bodySmall)
        }
    }
    Spacer(Modifier.height(8.dp))
    Card(
        onClick = { onChanged(SharingMode.ANONYMOUS_RELAY) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (mode == SharingMode.ANONYMOUS_RELAY)
                MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surface
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(R.string.welcome_anonymous_relay), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.welcome_anonymous_relay_desc), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Only lists what the app will use. Nothing in this composable asks the system for a permission.
 */
@Composable
private fun PermissionsStep() {
    Text(
        text = stringResource(R.string.welcome_permissions_title),
        style = MaterialTheme.typography.headlineSmall,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(16.dp))
    // All five descriptions are resolved first. Each one is then passed as the format argument to
    // welcome_checkmark to produce one line.
    listOf(
        stringResource(R.string.permission_gps_detail),
        stringResource(R.string.permission_accelerometer),
        stringResource(R.string.permission_notifications_detail),
        stringResource(R.string.permission_sms_detail),
        stringResource(R.string.permission_phone_detail),
    ).forEach { desc ->
        Text(
            text = stringResource(R.string.welcome_checkmark, desc),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }
}

/**
 * Holds no state. Finishing happens when the button's onFinished runs the lambda built in
 * WelcomeScreen.
 */
@Composable
private fun DoneStep(onFinished: () -> Unit) {
    Text(
        text = stringResource(R.string.welcome_ready_title),
        style = MaterialTheme.typography.headlineLarge,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = stringResource(R.string.welcome_ready_subtitle),
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = stringResource(R.string.welcome_ready_motto),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(24.dp))
    // This is the only finish control, because the navigation row shows no Next button at step 7.
    // The 52dp height makes it stand out as the main action.
    Button(
        onClick = onFinished,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
    ) {
        Text(stringResource(R.string.welcome_lets_go))
    }
}
