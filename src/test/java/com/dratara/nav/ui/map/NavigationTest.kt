/*
 * Robolectric tests of turn-by-turn navigation. navigate starts the app at a fix on Patision,
 * routes to Syntagma Square and presses Start. The tests then check the spoken steps, the HUD, and
 * the arrival time after an on-route fix. They also check that a fix off the route makes the relay
 * get a new request starting from that fix. The harness is kept in a field so tearDown closes it
 * after each test.
 */
package com.dratara.nav.ui.map

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.model.AppSettings
import com.dratara.nav.model.RoutingProvider
import com.dratara.nav.util.TtsHelper
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Set in navigate so tearDown can close it. Null if navigate was never reached.
     */
    private var harness: MapScreenHarness? = null

    @After
    fun tearDown() { harness?.close() }

    /** Routes from a fix on Patision to Syntagma Square and starts navigating. */
    private fun navigate(settings: AppSettings = AppSettings(hasSeenWelcome = true)): MapScreenHarness {
        // The fix is at 37.99, 23.7318, the start the route to Syntagma Square is asked from.
        val h = MapScreenHarness(rule, settings, LatLng(37.99, 23.7318)).also { harness = it }
        rule.onNodeWithText("Where to?").performTextInput("Syntagma")
        h.waitForText("Syntagma Square")
        rule.onNodeWithText("Syntagma Square").performClick()
        h.waitForText("Route 1", substring = true)
        rule.onNodeWithText("Start").performClick()
        h.waitForText("Navigation")
        return h
    }

    private fun route(h: MapScreenHarness) = h.map.polylines.flatMap { it.points }

    @Test
    fun nextAndRepeatSpeakTheStepTheHudFollowsAndStopEndsNavigation() {
        val h = navigate()
        // The engine reports ready, as the platform's would.
        val tts = TtsHelper::class.java.getDeclaredField("tts").apply { isAccessible = true }
            .get(TtsHelper.getInstance(h.app)) as TextToSpeech
        // Text-to-speech only speaks after its engine reports success. Robolectric's shadow does
        // not call the init listener itself, so the test does.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Repeat").performClick()
        rule.waitForIdle()
        // The last two spoken texts come from Next and Repeat. They must be the same step, phrased
        // as an instruction followed by "in N meters".
        val spoken = shadowOf(tts).spokenTextList.takeLast(2)
        assertEquals(spoken[0], spoken[1])
        assertTrue(spoken[0], spoken[0].matches(Regex(".+ in \\d+ meters")))
        // the HUD follows the panel to the second step
        rule.onNodeWithText("HUD").performClick()
        // After Next, the second step's text appears in two nodes, and the first step's text is
        // gone.
        rule.onAllNodesWithText("Turn left onto Panepistimiou.").assertCountEquals(2)
        rule.onNodeWithText("Head south on Patision.").assertDoesNotExist()
        rule.onNodeWithText("Exit HUD").performClick()
        rule.onNodeWithText("Stop").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Navigation").assertDoesNotExist()
        // Stopping also clears the drawn route from the stub map.
        assertTrue(h.map.polylines.isEmpty())
    }

    @Test
    fun aFixOnTheRouteSetsTheArrivalTimeAndTheHudShowsItUntilExit() {
        val h = navigate()
        // Takes the middle point of the drawn route, so the fix is surely on it.
        val onRoute = route(h).let { it[it.size / 2] }
        h.fix(onRoute.latitude, onRoute.longitude, speedMs = 10f)
        rule.onNodeWithText("HUD").performClick()
        // 10 m/s is 36 km/h. The wait ends once the screen shows text "36".
        rule.waitUntil(5_000) { rule.onAllNodesWithText("36").fetchSemanticsNodes().isNotEmpty() }
        // The arrival time is a clock time, not the minutes estimate shown without a fix.
        rule.onNode(SemanticsMatcher("clock time") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d\\d:\\d\\d")) }
        }).assertExists()
        rule.onNodeWithText("Exit HUD").performClick()
        rule.onNodeWithText("Exit HUD").assertDoesNotExist()
        // Leaving the HUD returns to navigation and does not end it.
        rule.onNodeWithText("Navigation").assertExists()
    }

    @Test
    fun aFixOffTheRouteReroutesFromIt() {
        // TomTom is used so every route request, the first and the reroute, is recorded by the
        // relay.
        val h = navigate(AppSettings(hasSeenWelcome = true, routingProvider = RoutingProvider.TOMTOM))
        val start = route(h).first()
        // 0.003 degrees of longitude at about 38 degrees north is roughly 0.003 × 111,320 × cos
        // 38° ≈ 260 m east of the route's start.
        val off = LatLng(start.latitude, start.longitude + 0.003)
        h.fix(off.latitude, off.longitude)
        // The first route already set lastRouteRequest, so the `!!` holds. The wait ends when a
        // request starts within 1e-6 degrees of the off-route longitude.
        rule.waitUntil(10_000) { h.servers.relay.lastRouteRequest!!["fromLng"].asDouble.let { abs(it - off.longitude) < 1e-6 } }
    }
}
