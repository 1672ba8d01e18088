package com.dratara.nav.ui.map

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.model.AppSettings
import com.dratara.nav.model.RoutingProvider
import com.dratara.nav.util.SettingsStore
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng

@RunWith(AndroidJUnit4::class)
class MapScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Set by start; stays null if a test never calls start or the harness constructor throws, and
     * tearDown then closes nothing.
     */
    private var harness: MapScreenHarness? = null

    @After
    fun tearDown() { harness?.close() }

    /**
     * The defaults match the harness's own: onboarding already seen and a GPS fix near Omonia.
     */
    private fun start(settings: AppSettings = AppSettings(hasSeenWelcome = true), fix: LatLng? = LatLng(37.989, 23.7329)) =
        MapScreenHarness(rule, settings, fix).also { harness = it }

    /**
     * Types the query into the "Where to?" field, waits for a result with that name, and picks it.
     * Text containing "Route 1" is the sign that routing has finished.
     */
    private fun pickDestination(h: MapScreenHarness, query: String, name: String) {
        rule.onNodeWithText("Where to?").performTextInput(query)
        h.waitForText(name)
        rule.onNodeWithText(name).performClick()
        h.waitForText("Route 1", substring = true)
    }

    /**
     * Flattens the points of every polyline on the stub map in order. With one route drawn, the
     * first point is its start and the last is its destination.
     */
    private fun selectedRoute(h: MapScreenHarness) = h.map.polylines.flatMap { it.points }

    @Test
    fun searchListsPlacesAndPickingOneRoutesThereAndKeepsItInRecents() {
        val h = start()
        pickDestination(h, "Syntagma", "Syntagma Square")
        val route = selectedRoute(h)
        // The route must end less than 300, by haversine, from Syntagma Square's coordinates.
        assertTrue(haversine(route.last().latitude, route.last().longitude, 37.9755, 23.7352) < 300)
        // The harness empties the database after each test, so the only recent search is the one
        // just made.
        runBlocking { assertEquals("Syntagma Square", h.app.database.recentSearchDao().getRecent().first().name) }
    }

    @Test
    fun aMapTapBecomesTheDestinationAndAFailedRouteLeavesNoneBehind() {
        val h = start()
        h.tapMap(LatLng(37.9755, 23.7352))
        h.waitForText("Route 1", substring = true)
        // The tapped point is named after the place found there, which is not just its
        // coordinates.
        rule.onNodeWithText("Syntagma Square").assertExists()
        // out at sea, away from every road
        h.tapMap(LatLng(37.93, 23.68))
        // The second tap fails with an HTTP 400. The checks below prove the first tap's route card
        // and polyline were removed and not left on screen.
        h.waitForText("HTTP 400", substring = true)
        rule.onAllNodesWithText("Route 1", substring = true).assertCountEquals(0)
        assertTrue(h.map.polylines.isEmpty())
    }

    @Test
    fun startPointModeTakesTheStartFromATapWithoutGps() {
        // No fix is simulated, so the route's start can only come from the tap in start-point
        // mode.
        val h = start(fix = null)
        rule.onNodeWithText("Set start on map").performClick()
        h.tapMap(LatLng(37.9841, 23.7283))
        h.waitForText("Omonia Square")
        pickDestination(h, "Central", "Central Market")
        val route = selectedRoute(h)
        // The route must begin near the tapped start, not the harness's default fix.
        assertTrue(haversine(route.first().latitude, route.first().longitude, 37.9841, 23.7283) < 300)
    }

    @Test
    fun anAddedStopIsRoutedThroughOnTheWayToTheDestination() {
        val h = start()
        pickDestination(h, "Syntagma", "Syntagma Square")
        rule.onNodeWithText("Add stop").performClick()
        // After "Add stop" there is a second text field. Index 1 picks it for the stop's query.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Central")
        h.waitForText("Central Market")
        rule.onNodeWithText("Central Market").performClick()
        // The stop appears numbered in the stop list.
        h.waitForText("1. Central Market")
        // Rerouting through the stop is asynchronous, so this waits until some route point lies
        // within 200 of Central Market's coordinates.
        rule.waitUntil(10_000) { selectedRoute(h).any { haversine(it.latitude, it.longitude, 37.9808, 23.7266) < 200 } }
        val route = selectedRoute(h)
        assertTrue(haversine(route.last().latitude, route.last().longitude, 37.9755, 23.7352) < 300)
    }

    @Test
    fun theArriveByTimeReachesTheRelaysRouteRequest() {
        // TomTom routing goes through the relay, which records the request so its body can be
        // checked.
        val h = start(AppSettings(hasSeenWelcome = true, routingProvider = RoutingProvider.TOMTOM))
        pickDestination(h, "Syntagma", "Syntagma Square")
        rule.onNodeWithText("Arrive by…").performClick()
        // Accepts the picker's preset time unchanged.
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(10_000) { h.servers.relay.lastRouteRequest?.has("arriveAt") == true }
        // The ISO instant sent to the relay is formatted as HH:mm in the default locale. That
        // exact text must be on screen, which ties the shown time to the sent one.
        val arriveAt = Instant.parse(h.servers.relay.lastRouteRequest!!["arriveAt"].asString)
        rule.onNodeWithText(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(arriveAt.toEpochMilli()))).assertExists()
    }

    @Test
    fun theTransitProfileListsItineraries() {
        val h = start(fix = LatLng(37.9899, 23.732))
        pickDestination(h, "Kotzia", "Kotzia Square")
        // The Transit option is scrolled into view before it is clicked.
        rule.onNodeWithText("Transit").performScrollTo().performClick()
        h.waitForText("transfers", substring = true)
        rule.onAllNodesWithText("WALK", substring = true).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }

    @Test
    fun aSavedSettingIsHonoured() {
        val h = start()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("TomTom (via relay)").performClick()
        rule.onNodeWithText("Save").performClick()
        // Saving writes straight to the store, so the provider is already TomTom before any route
        // is asked for.
        assertEquals(RoutingProvider.TOMTOM, SettingsStore(h.app).load().routingProvider)
        pickDestination(h, "Syntagma", "Syntagma Square")
        // A non-null request proves this route went through the relay, as the saved setting asks.
        assertTrue(h.servers.relay.lastRouteRequest != null)
    }
}
