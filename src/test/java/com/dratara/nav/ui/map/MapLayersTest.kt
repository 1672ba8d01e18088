/*
 * UI tests that start the map screen through MapScreenHarness with stub servers, then drive it
 * with Compose test actions and map taps. Each test checks the outcome on the map's markers and
 * polylines, in ParkingStore, in the app's ServerClient flows, in the stub relay's stored data and
 * in the GTFS repository. The harness built by start is kept so that tearDown closes it after each
 * test. Most checks wait up to 10 s with waitUntil, because markers and relay data change
 * asynchronously.
 */
package com.dratara.nav.ui.map

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.GpsApp
import com.dratara.nav.model.AppSettings
import com.dratara.nav.model.SharingMode
import com.dratara.nav.util.GtfsImporter
import com.dratara.nav.util.GtfsRepository
import com.dratara.nav.util.ParkingStore
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import stubs.StubServers

@RunWith(AndroidJUnit4::class)
class MapLayersTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GpsApp>()
    private var harness: MapScreenHarness? = null

    @After
    fun tearDown() { harness?.close() }

    /**
     * By default the welcome screen counts as seen and sharing goes through the anonymous relay;
     * seed runs against the stub servers to preload their data.
     */
    private fun start(settings: AppSettings = AppSettings(hasSeenWelcome = true, sharingMode = SharingMode.ANONYMOUS_RELAY), seed: StubServers.() -> Unit = {}) =
        MapScreenHarness(rule, settings, seed = seed).also { harness = it }

    /**
     * Markers are matched by the title they show.
     */
    private fun titled(h: MapScreenHarness, title: String) = h.map.markers.filter { it.title == title }

    /** Taps the marker at p (a first tap opens its info window, the next clicks it) until a dialog shows text. */
    private fun openFromMarker(h: MapScreenHarness, p: LatLng, text: String) =
        rule.waitUntil(10_000) { h.tapMap(p); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun json(vararg fields: Pair<String, Any>) = JsonObject().apply {
        // Numbers stay JSON numbers and every other value is stored as its string, so a timestamp
        // of 1L stays numeric.
        fields.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    @Test
    fun parkThenRouteToTheCarAndClearIt() {
        val h = start()
        // The first tap stores the parked car, and its marker then appears on the map.
        rule.onNodeWithContentDescription("Parking").performClick()
        val car = ParkingStore(app).load()!!
        assertEquals(37.989, car.lat, 1e-5)
        rule.waitUntil(10_000) { titled(h, "Parked car").size == 1 }

        // The user moves before the second tap, which offers a route to the car; the last polyline
        // must end within 300 m of the car.
        h.fix(37.9755, 23.7352)
        rule.onNodeWithContentDescription("Parking").performClick()
        rule.onNodeWithText("Start").performClick()
        h.waitForText("Route 1", substring = true)
        val end = h.map.polylines.last().points.last()
        assertTrue(haversine(end.latitude, end.longitude, car.lat, car.lng) < 300)

        rule.onNodeWithContentDescription("Parking").performClick()
        // Deleting clears the stored car and its marker, and the freed spot reaches the relay
        // within 1 m of where the car stood.
        rule.onNodeWithText("Delete").performClick()
        assertNull(ParkingStore(app).load())
        rule.waitUntil(10_000) { titled(h, "Parked car").isEmpty() }
        rule.waitUntil(10_000) { h.servers.relay.parkingSpots.any { haversine(it["lat"].asDouble, it["lng"].asDouble, car.lat, car.lng) < 1 } }
        h.waitForText("Your spot was shared as free")
    }

    @Test
    fun freeSpotsNearTheUserAreShownAndListed() {
        val h = start {
            // Two spots near the user and one far away; only the two near ones get markers and
            // list entries.
            relay.parkingSpots += json("id" to "p1", "lat" to 37.9893, "lng" to 23.7331, "timestamp" to 1L)
            relay.parkingSpots += json("id" to "p2", "lat" to 37.995, "lng" to 23.74, "timestamp" to 1L)
            relay.parkingSpots += json("id" to "far", "lat" to 38.2, "lng" to 23.9, "timestamp" to 1L)
        }
        rule.waitUntil(10_000) { titled(h, "Free spot").size == 2 }
        rule.onNodeWithContentDescription("Parking").performClick()
        rule.onNodeWithContentDescription("Parking").performClick()
        rule.onAllNodesWithText("Free spot").assertCountEquals(2)
        // The list shows the haversine distance from 37.989, 23.7329 to p1, truncated to whole
        // metres by toInt.
        rule.onNodeWithText("${haversine(37.989, 23.7329, 37.9893, 23.7331).toInt()} m").assertExists()
    }

    @Test
    fun ratingAStationReachesTheRelay() {
        val h = start()
        rule.waitUntil(10_000) { titled(h, "Patision Fuel").isNotEmpty() }
        openFromMarker(h, LatLng(37.9912, 23.7322), "Price per litre (€)")
        rule.onNodeWithText("Price per litre (€)").performTextInput("1.79")
        rule.onNodeWithText("Submit").performClick()
        // One submit sends both a rating and a fuel price for the station, and the dialog then
        // closes.
        rule.waitUntil(10_000) { h.servers.relay.ratings.isNotEmpty() && h.servers.relay.fuelPrices.isNotEmpty() }
        assertEquals("Patision Fuel", h.servers.relay.ratings.single()["station_name"].asString)
        val price = h.servers.relay.fuelPrices.single()
        assertEquals(listOf<Any>("Patision Fuel", 1.79), listOf(price["station_name"].asString, price["price"].asDouble))
        rule.onAllNodesWithText("Submit").assertCountEquals(0)
    }

    @Test
    fun confirmingAWarningChangesItsCounts() {
        val h = start {
            // One pothole warning with no confirmations yet.
            relay.warnings += json("id" to "w1", "lat" to 37.9875, "lng" to 23.7345, "type" to "POTHOLE", "severity" to 2, "confirmed_count" to 0, "denied_count" to 0)
        }
        rule.waitUntil(10_000) { h.map.markers.any { it.title?.endsWith("Pothole") == true } }
        openFromMarker(h, LatLng(37.9875, 23.7345), "Yes")
        rule.onNodeWithText("Yes").performClick()
        // Tapping Yes raises the count from 0 to 1, both in the client's warnings flow and in the
        // relay's stored warning.
        rule.waitUntil(10_000) { runBlocking { app.serverClient.warnings.first() }.singleOrNull()?.confirmedCount == 1 }
        assertEquals(1, h.servers.relay.warnings.single()["confirmed_count"].asInt)
    }

    @Test
    fun localOnlyReceivesIncidentsKeepsARatingAndTheSwitchClearsIncidents() {
        // Without anonymous relay sharing, incidents still arrive, but the submitted rating and
        // price do not reach the relay.
        val h = start(AppSettings(hasSeenWelcome = true))
        rule.waitUntil(10_000) { titled(h, "Two-car collision").isNotEmpty() && titled(h, "Water on the road").isNotEmpty() }
        assertTrue(titled(h, "Closed for a march").isEmpty())
        openFromMarker(h, LatLng(37.9912, 23.7322), "Price per litre (€)")
        rule.onNodeWithText("Price per litre (€)").performTextInput("1.79")
        rule.onNodeWithText("Submit").performClick()
        rule.onAllNodesWithText("Submit").assertCountEquals(0)
        // A fixed second of real time gives any frame the chance to reach the relay before the
        // check that none did.
        Thread.sleep(1_000)
        assertTrue(h.servers.relay.ratings.isEmpty() && h.servers.relay.fuelPrices.isEmpty())
        rule.onNodeWithContentDescription("Settings").performClick()
        // Toggling Traffic incidents in Settings and saving removes the incident markers already
        // on the map.
        rule.onNodeWithText("Traffic incidents").performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { titled(h, "Two-car collision").isEmpty() && titled(h, "Water on the road").isEmpty() }
    }

    @Test
    fun departuresOfAnImportedFeedsStop() {
        val h = start(AppSettings(hasSeenWelcome = true))
        rule.onNodeWithContentDescription("Transit feeds").performClick()
        // Imports the stub feed through the dialog; the summary then shows its stop and route
        // counts.
        rule.onNodeWithText("GTFS feed URL (zip)").performTextInput(h.servers.gtfsFeedUrl)
        rule.onNodeWithText("Import").performClick()
        h.waitForText("Done!")
        h.waitForText("· 9 stops · 3 routes", substring = true)
        rule.onNodeWithText("Close").performClick()
        rule.waitUntil(10_000) { titled(h, "\uD83D\uDE8C Mouseio").isNotEmpty() }
        h.tapMap(LatLng(37.9895, 23.7316))
        // The 24:15 trip to Syntagma is always still ahead today.
        h.waitForText("00:15")
        rule.onAllNodesWithText("022").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        rule.onAllNodesWithText("Syntagma").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }

    @Test
    fun deletingAFeed() {
        val h = start(AppSettings(hasSeenWelcome = true)) {
            // The feed is imported in the seed under the name Athens, which the feed list shows
            // next to its counts.
            runBlocking { GtfsImporter(app).downloadAndImport(gtfsFeedUrl, "Athens", 37.98, 23.73).getOrThrow() }
        }
        rule.waitUntil(10_000) { titled(h, "\uD83D\uDE8C Mouseio").isNotEmpty() }
        rule.onNodeWithContentDescription("Transit feeds").performClick()
        h.waitForText("Athens · 9 stops · 3 routes")
        // Deleting removes the feed from the repository and its stop markers from the map.
        rule.onNodeWithContentDescription("Delete feed").performClick()
        h.waitForText("No transit feeds imported")
        assertTrue(runBlocking { GtfsRepository(app.database).getAllFeeds() }.isEmpty())
        rule.waitUntil(10_000) { titled(h, "\uD83D\uDE8C Mouseio").isEmpty() }
    }
}
