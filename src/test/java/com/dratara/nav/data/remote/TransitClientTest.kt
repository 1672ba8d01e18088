/*
 * Tests the app's TransitClient, which takes its planner URL from EndpointStore, against a
 * MockWebServer. It checks the query the client builds and how itineraries and their legs are
 * parsed, including encoded leg geometry. It also checks the failure reported for an HTTP error.
 */
package com.dratara.nav.data.remote

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.GpsApp
import com.dratara.nav.util.Endpoint
import com.dratara.nav.util.EndpointStore
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The app's TransitClient, built from the endpoint setting, against a local planner. */
@RunWith(AndroidJUnit4::class)
class TransitClientTest {
    /**
     * Port 0 lets the system pick a free port; the endpoint below is built from whichever port was
     * chosen.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val app = ApplicationProvider.getApplicationContext<GpsApp>().also {
        // Stored before app.transitClient is used in the test, so the client sends its requests to
        // this server.
        EndpointStore(it).set(Endpoint.TRANSIT, "http://127.0.0.1:${server.port}/api/v6/plan")
    }

    @After fun stop() = server.shutdown()

    @Test
    fun itinerariesCarryLegsWithDecodedGeometry() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"itineraries":[{"duration":1500,"startTime":"10:00","endTime":"10:25","transfers":1,"legs":[
            {"mode":"WALK","duration":120,"distance":150.5,"from":{"name":"Start","lat":37.9755,"lon":23.7348},"to":{"name":"Syntagma","lat":37.9838,"lon":23.7275},
             "legGeometry":{"points":"w{ylgA_`tgl@weOfgM"}},
            {"mode":"SUBWAY","routeShortName":"M2","headsign":"Elliniko","agencyName":"STASY","routeColor":"E2231A",
             "legGeometry":{"points":"wuyfF{gyoCvjOcdM","precision":5}}]}]}"""))
        val itinerary = app.transitClient.getTransitRoutes(37.9755, 23.7348, 37.9, 23.8).getOrThrow().single()

        // Coordinates go out as "lat,lon" strings. The client asks for 3 itineraries, with transit
        // and walking modes and detailed legs.
        val url = server.takeRequest().requestUrl!!
        assertEquals("/api/v6/plan", url.encodedPath)
        assertEquals(listOf("37.9755,23.7348", "37.9,23.8", "3", "TRANSIT", "WALK", "true"),
            listOf("fromPlace", "toPlace", "numItineraries", "transitModes", "directModes", "detailedLegs").map { url.queryParameter(it) })
        assertEquals(listOf(1500L, "10:00", "10:25", 1), itinerary.run { listOf(duration, startTime, endTime, transfers) })
        // The first leg's geometry has no precision field and the second's gives 5; both decode to
        // the [lat, lon] lists asserted below.
        val (walk, metro) = itinerary.legs
        assertEquals(listOf("WALK", 120L, 150.5, "Start", 37.9755, 23.7348, "Syntagma", 37.9838, 23.7275),
            walk.run { listOf(mode, duration, distance, fromName, fromLat, fromLon, toName, toLat, toLon) })
        assertEquals(listOf(listOf(37.9755, 23.7348), listOf(37.9838, 23.7275)), walk.polyline)
        // The metro leg has no duration, distance or endpoints in the response and still parses.
        assertEquals(listOf("M2", "Elliniko", "STASY", "E2231A"), metro.run { listOf(routeShortName, headsign, agencyName, routeColor) })
        assertEquals(listOf(listOf(37.9838, 23.7275), listOf(37.9, 23.8)), metro.polyline)

        // A non-success status is returned as a failed Result whose message carries the HTTP code.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("Transit API error: HTTP 500", app.transitClient.getTransitRoutes(1.0, 2.0, 3.0, 4.0).exceptionOrNull()!!.message)
    }
}
