/*
 * Picks the first screen from stored settings: the onboarding screen while the welcome flag is
 * unset, the map screen after that. The settings are read once into Compose state. When onboarding
 * finishes, its choices are merged into a fresh load, saved, and assigned back to that state. The
 * assignment recomposes the surface and swaps in the map screen without restarting the activity.
 */
package com.dratara.nav

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dratara.nav.ui.map.MapScreen
import com.dratara.nav.ui.welcome.WelcomeScreen
import com.dratara.nav.util.SettingsStore

/**
 * Shows onboarding until it has been completed once, then the map screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsStore = SettingsStore(this)
        setContent {
            var settings by remember { mutableStateOf(settingsStore.load()) }
            MaterialTheme {
                Surface {
                    if (!settings.hasSeenWelcome) {
                        WelcomeScreen { chosen ->
                            // Onboarding sets only these fields; every other stored value is kept.
                            settings = settingsStore.load().copy(
                                emergencyContact = chosen.emergencyContact,
                                sharingMode = chosen.sharingMode,
                                hasSeenWelcome = chosen.hasSeenWelcome,
                            )
                            // Saving right after the assignment keeps the store equal to the state
                            // on screen. The state alone would be lost, because the next launch
                            // reads only the store.
                            settingsStore.save(settings)
                        }
                    } else {
                        MapScreen(application as GpsApp)
                    }
                }
            }
        }
    }
}
