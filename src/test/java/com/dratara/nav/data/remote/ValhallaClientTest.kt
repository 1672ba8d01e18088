/*
 * Tests the app's ValhallaClient, pointed through EndpointStore at a MockWebServer. It checks the
 * JSON body posted for a route that avoids tolls and has a waypoint, and how the main trip and its
 * alternatives are parsed. It also checks the errors returned for distant points, for HTTP
 * failures and for an error body.
 */
package com.dratara.nav.data.remote

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.GpsApp
import com.dratara.nav.model.Lane
import com.dratara.nav.util.Endpoint
import com.dratara.nav.util.EndpointStore
import com.google.gson.JsonParser
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The app's ValhallaClient, built from the endpoint setting, against a local route server. */
@RunWith(AndroidJUnit4::class)
class ValhallaClientTest {
    /**
     * Port 0 picks any free port; the route URL below includes it.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val app = ApplicationProvider.getApplicationContext<GpsApp>().also {
        EndpointStore(it).set(Endpoint.VALHALLA, "http://127.0.0.1:${server.port}/route")
    }

    @After fun stop() = server.shutdown()

    @Test
    fun routeHasManeuversInMetresLanesAndAnAlternative() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"trip":{"legs":[{"summary":{"length":1.25,"time":300},
            "shape":"o|xlgAoltgl@f^_jAnvAfpA",
            "maneuvers":[{"instruction":"Drive north on Main.","length":0.5,"time":60,"street_names":["Main","Other"]},
              {"instruction":"Turn right.","length":0.75,"time":240,"turn_angle":90,"lane_guidance":[{"lanes":[
                {"lane":0,"directions":["left"]},{"lane":1,"active":true,"directions":["through","right"]},{"active":true}]}]}]}]},
            "alternatives":[{"trip":{"legs":[{"summary":{"length":2.0,"time":420},
              "shape":{"type":"LineString","coordinates":[[23.7348,37.9755],[23.7275,37.9838]]}}]}},{"trip":{}}]}"""))
        val routes = app.valhallaClient.getRoute(37.975, 23.735, 37.9731, 23.7349, avoidTolls = true, waypoints = listOf(37.97 to 23.73)).getOrThrow()

        // The waypoint sits between start and end in locations, and avoidTolls becomes a
        // toll_booth_cost of 100000 under the auto costing.
        val body = JsonParser.parseString(server.takeRequest().body.readUtf8())
        assertEquals(JsonParser.parseString("""{"locations":[{"lat":37.975,"lon":23.735},{"lat":37.97,"lon":23.73},{"lat":37.9731,"lon":23.7349}],
            "costing":"auto","costing_options":{"auto":{"toll_booth_cost":100000}},"directions_options":{"units":"km"},
            "shape_format":"geojson","alternatives":2}"""), body)
        // The second alternative has an empty trip and is dropped, leaving the main route and one
        // alternative.
        assertEquals(2, routes.size)
        val main = routes[0]
        // The trip length of 1.25 keeps the kilometre units requested in directions_options.
        assertEquals(listOf(1.25, 300.0, "auto"), listOf(main.distance, main.duration, main.profile))
        // polyline6 deltas decode with their sign: the second and third points lie south-west of the first
        assertEquals(listOf(listOf(37.975, 23.735), listOf(37.9745, 23.7362), listOf(37.9731, 23.7349)), main.polyline)
        // Maneuver lengths are converted to metres: 0.5 km becomes 500.0 and 0.75 km becomes
        // 750.0.
        assertEquals(listOf(500.0, 750.0), main.instructions.map { it.distance })
        // Only the first entry of street_names is used as the street name.
        assertEquals(listOf("Drive north on Main.", "Main", 60.0), main.instructions[0].run { listOf(instruction, streetName, duration) })
        // The lane entry with no lane number is dropped, and a lane without active reads as false.
        assertEquals(listOf(Lane(0, false, listOf("left")), Lane(1, true, listOf("through", "right"))), main.instructions[1].lanes)
        assertEquals(90f, main.instructions[1].turnAngle)
        // The alternative's GeoJSON coordinates come as [lon, lat] and are turned into [lat, lon]
        // pairs.
        assertEquals(listOf(listOf(37.9755, 23.7348), listOf(37.9838, 23.7275)), routes[1].polyline)
        assertEquals(2.0, routes[1].distance, 0.0)
    }

    @Test
    fun refusesFarPointsAndReportsServerFailures() = runBlocking {
        // Athens to London is farther than 1500 km: refused before any request
        val far = app.valhallaClient.getRoute(37.97, 23.72, 51.5, -0.12)
        assertEquals(true, far.exceptionOrNull()!!.message!!.startsWith("Start and destination are too far apart"))
        assertEquals(0, server.requestCount)

        // A non-success status gives a failure whose message is just "HTTP" followed by the code.
        server.enqueue(MockResponse().setResponseCode(502))
        assertEquals("HTTP 502", app.valhallaClient.getRoute(37.97, 23.72, 37.98, 23.73).exceptionOrNull()!!.message)
        // A 200 answer with an error field and no trip is reported as "No route", not with the
        // server's own text.
        server.enqueue(MockResponse().setBody("""{"error":"No path"}"""))
        assertEquals("No route", app.valhallaClient.getRoute(37.97, 23.72, 37.98, 23.73).exceptionOrNull()!!.message)
    }
}
