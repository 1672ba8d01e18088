/*
 * Walks the onboarding steps in MainActivity by their button texts. It then checks that
 * SettingsStore holds the welcome flag, the typed emergency contact and the chosen sharing mode,
 * and that neither the current activity nor a newly launched one shows the welcome step again.
 */
package com.dratara.nav

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.model.SharingMode
import com.dratara.nav.util.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun sevenStepsSaveTheChoicesAndAreSkippedNextTime() {
        rule.onNodeWithText("Welcome").assertExists()
        // Three Next clicks reach the step that has the emergency contact field.
        repeat(3) { rule.onNodeWithText("Next").performClick() }
        rule.onNodeWithText("Emergency contact").performTextInput("+30 210 1234567")
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Anonymous Relay").performClick()
        // Two more Next clicks after the sharing choice reach the final "Let's go" step.
        repeat(2) { rule.onNodeWithText("Next").performClick() }
        rule.onNodeWithText("Let's go").performClick()
        rule.waitForIdle()

        val saved = SettingsStore(rule.activity).load()
        assertTrue(saved.hasSeenWelcome)
        assertEquals("+30 210 1234567", saved.emergencyContact)
        assertEquals(SharingMode.ANONYMOUS_RELAY, saved.sharingMode)
        rule.onNodeWithText("Welcome").assertDoesNotExist()

        // A second launch reads the saved flag, so Welcome must not appear there either.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Welcome").assertDoesNotExist()
        }
    }
}
