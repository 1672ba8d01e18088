/*
 * Tests ServerClient against a MockWebServer that upgrades to a WebSocket and acts as the relay.
 * Frames the client sends land in received, and frames the test sends through the server-side
 * socket reach the client. The client runs its coroutines on a StandardTestDispatcher over one
 * TestCoroutineScheduler, so its heartbeat and reconnect delays fire only when a test advances
 * virtual time. The children of jobs show which of those coroutines are alive. open queues the
 * upgrade before connecting, until polls for a condition while running due coroutines, and
 * nextSent takes the next client frame as parsed JSON.
 */
package com.dratara.nav.data.remote

import com.dratara.nav.model.FuelPrice
import com.dratara.nav.model.GasStationRating
import com.dratara.nav.model.Route
import com.dratara.nav.model.Warning
import com.dratara.nav.model.WarningType
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** ServerClient against a local WebSocket relay; heartbeat and reconnect run on virtual time. */
class ServerClientTest {
    // a fixed port, so that the relay can come back on it (MockWebServer reuses the address then)
    private val relayPort = ServerSocket(0).use { it.localPort }
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), relayPort) }
    /**
     * Virtual clock shared by every coroutine the client launches; nothing it schedules runs until
     * runCurrent or advanceTimeBy is called.
     */
    private val scheduler = TestCoroutineScheduler()
    /**
     * Parent of the client's scope, so jobs.children counts the client's running coroutines, such
     * as the heartbeat or a pending reconnect.
     */
    private val jobs = Job()
    private val client = ServerClient("ws://127.0.0.1:$relayPort/ws", CoroutineScope(StandardTestDispatcher(scheduler) + jobs))
    /**
     * OkHttp calls the listener on its own threads; these blocking queues hand the opened
     * server-side sockets and the received frames to the test thread, which polls them with a
     * timeout.
     */
    private val opened = LinkedBlockingQueue<WebSocket>()
    private val received = LinkedBlockingQueue<String>()
    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
        // Answers the client's close with a normal close (code 1000), so the close handshake that
        // a disconnect starts can complete.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    @After fun stop() {
        client.disconnect()
        server.shutdown()
    }

    private fun open(): WebSocket {
        // MockWebServer serves queued responses in order, so the upgrade must be queued before
        // connect sends its request.
        server.enqueue(MockResponse().withWebSocketUpgrade(relay))
        client.connect()
        // Returns the relay's side of the socket; the !! fails the test if no open arrives within
        // 5 s.
        return opened.poll(5, SECONDS)!!
    }

    /**
     * Waits until cond holds, running the coroutines that are due without moving virtual time; then
     * once more, as a job launched from OkHttp's thread is counted a moment before it is scheduled.
     */
    private fun until(cond: () -> Boolean) {
        // The deadline is on the real clock, because virtual time moves only through the
        // scheduler.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // runCurrent runs only the tasks due at the current virtual time, so pending delays
            // such as a retry stay pending while this waits.
            scheduler.runCurrent()
        }
        Thread.sleep(50)
        scheduler.runCurrent()
    }

    /**
     * Frames are compared as parsed JSON, so the order of members in the client's output does not
     * matter.
     */
    private fun nextSent() = JsonParser.parseString(received.poll(5, SECONDS))

    @Test
    fun updatesFillTheirFlowsAndRouteResponseAnswersRequestRoute() = runBlocking {
        // with no socket the request fails at once instead of waiting forever
        var unsent: Result<List<Route>>? = null
        // The result is read right after the call, so the failure reaches the callback before
        // requestRoute returns.
        client.requestRoute(1.0, 2.0, 3.0, 4.0) { unsent = it }
        assertEquals("Not connected to the relay", unsent?.exceptionOrNull()?.message)
        val relay = open()
        val result = CompletableDeferred<Result<List<Route>>>()
        client.requestRoute(1.0, 2.0, 3.0, 4.0) { result.complete(it) }
        // The get_route request goes out before any reply is sent, so the route_response below
        // answers it.
        assertEquals("get_route", nextSent().asJsonObject["type"].asString)
        // An end time one minute in the past, for an incident that is no longer active.
        val ended = System.currentTimeMillis() - 60_000
        val at = """"lat":1.0,"lng":2.0"""
        // The route_response is sent last, and the flows are read only after its answer arrives.
        // Entries without an id, the {"lat":1.0} ones, do not appear in the flows.
        listOf(
            """{"type":"warnings_update","data":{"warnings":[{"id":"w1",$at,"type":"pothole","severity":3,"confirmed_count":4}]}}""",
            """{"type":"fuel_prices_update","data":{"prices":[{"id":"f1",$at,"station_name":"S","fuel_type":"diesel","price":1.65}]}}""",
            """{"type":"ratings_update","data":{"ratings":[{"id":"r1",$at,"station_name":"S","avg_rating":4.5,"total_ratings":2}]}}""",
            """{"type":"parking_spots_update","data":{"spots":[{"id":"p1",$at,"timestamp":5},{"lat":1.0}]}}""",
            """{"type":"traffic_flow_update","data":{"flows":[{"site_id":"s1",$at,"speed":30.0,"freeFlowSpeed":60.0}]}}""",
            """{"type":"traffic_update","data":{"incidents":[{"id":"t1",$at,"type":"accident"},{"id":"t2",$at,"end_time":$ended},{"lat":1.0}]}}""",
            """{"type":"route_response","data":{"routes":[{"summary":{"lengthInMeters":12500,"travelTimeInSeconds":900},"legs":[{"points":[{"latitude":1.0,"longitude":2.0},{"latitude":3.0,"longitude":4.0}]}],"guidance":{"instructions":[{"routeOffsetInMeters":0,"travelTimeInSeconds":0,"instruction":{"message":"Head north"},"street":"Main"},{"routeOffsetInMeters":12500,"travelTimeInSeconds":900,"message":"Arrive"}]}}]}}"""
        ).forEach { relay.send(it) }

        val routes = withTimeout(5000) { result.await() }.getOrThrow()
        // lengthInMeters 12500 becomes a distance of 12.5, while travelTimeInSeconds 900 stays
        // 900.0; the leg's points become [latitude, longitude] pairs.
        assertEquals(listOf(12.5, 900.0, listOf(listOf(1.0, 2.0), listOf(3.0, 4.0))), routes.single().run { listOf(distance, duration, polyline) })
        // a step runs to the next instruction's offset and time, so the steps add up to the route
        assertEquals(listOf(listOf("Head north", "Main", 12500.0, 900.0), listOf("Arrive", "", 0.0, 0.0)),
            routes.single().instructions.map { listOf(it.instruction, it.streetName, it.distance, it.duration) })
        val w = client.warnings.first().single()
        assertEquals(listOf("w1", WarningType.POTHOLE, 3, 4), listOf(w.id, w.type, w.severity, w.confirmedCount))
        val f = client.fuelPrices.first().single()
        // The update carried no currency or verified flag, so "EUR" and true come from the
        // client's defaults.
        assertEquals(listOf("f1", "diesel", 1.65, "EUR", true), listOf(f.id, f.fuelType, f.price, f.currency, f.isVerified))
        assertEquals(4.5f to 2, client.ratings.first().single().run { avgRating to totalRatings })
        assertEquals(listOf("p1" to 5L), client.parkingSpots.first().map { it.id to it.timestamp })
        // Jam factor from speed 30 against a free-flow speed of 60: 1 - 30/60 = 0.5.
        assertEquals(0.5f, client.trafficFlow.first().single().jamFactor)
        // t2 ended a minute ago and the third entry has no id, so only t1 is kept.
        assertEquals(listOf("t1"), client.trafficIncidents.first().map { it.id })

        // A route_response that holds an error instead of routes completes the pending request
        // with a failure carrying that message.
        val failed = CompletableDeferred<Result<List<Route>>>()
        client.requestRoute(1.0, 2.0, 3.0, 4.0) { failed.complete(it) }
        relay.send("""{"type":"route_response","data":{"error":"No route found"}}""")
        assertEquals("No route found", withTimeout(5000) { failed.await() }.exceptionOrNull()!!.message)
    }

    @Test
    fun eachCallSendsItsMessageAndTheHeartbeatPings() {
        // Each call sends one frame, in call order, because the list below is matched one to one
        // against nextSent.
        open()
        // The warning's id "w" is not part of the submit_warning frame; only position, type and
        // severity are sent.
        client.submitWarning(Warning("w", 1.0, 2.0, WarningType.POTHOLE, severity = 2))
        client.confirmWarning("w9", true)
        client.submitFuelPrice(FuelPrice("f", 1.0, 2.0, "S", "diesel", 1.7))
        client.submitRating(GasStationRating("r", 1.0, 2.0, "S", priceRating = 4f, cleanRating = 3f, serviceRating = 5f))
        // Calls without a radius use the defaults seen in the expected frames: 5000 for warnings
        // and parking spots, and 10000 for fuel prices, traffic and traffic flow.
        client.requestWarningsInArea(1.0, 2.0)
        client.requestFuelPrices(1.0, 2.0)
        client.submitParkingSpot(1.0, 2.0)
        client.requestParkingSpots(1.0, 2.0)
        client.requestTraffic(1.0, 2.0)
        client.subscribeTraffic()
        client.requestTrafficFlow(1.0, 2.0)
        // The list form sends its points as [lat, lng] arrays instead of a centre and radius.
        client.requestTrafficFlow(listOf(1.0 to 2.0))
        client.subscribeTrafficFlow()
        // Options left at their defaults still appear in the frame, such as avoidFerries and
        // avoidMotorways set to false.
        client.requestRoute(1.0, 2.0, 3.0, 4.0, "truck", avoidTolls = true, alternatives = 2, waypoints = listOf(5.0 to 6.0), arriveAt = "2026-01-01T10:00:00Z") {}
        val at = """"lat":1.0,"lng":2.0"""
        listOf(
            """{"type":"submit_warning","data":{$at,"type":"pothole","severity":2}}""",
            """{"type":"confirm_warning","data":{"id":"w9","still_there":true}}""",
            """{"type":"submit_fuel_price","data":{$at,"station_name":"S","fuel_type":"diesel","price":1.7,"currency":"EUR"}}""",
            """{"type":"submit_rating","data":{$at,"station_name":"S","price_rating":4.0,"clean_rating":3.0,"service_rating":5.0}}""",
            """{"type":"get_warnings","data":{$at,"radius":5000}}""",
            """{"type":"get_fuel_prices","data":{$at,"radius":10000}}""",
            """{"type":"submit_parking_spot","data":{$at}}""",
            """{"type":"get_parking_spots","data":{$at,"radius":5000}}""",
            """{"type":"get_traffic","data":{$at,"radius":10000}}""",
            """{"type":"subscribe_traffic","data":{}}""",
            """{"type":"get_traffic_flow","data":{$at,"radius":10000}}""",
            """{"type":"get_traffic_flow","data":{"points":[[1.0,2.0]]}}""",
            """{"type":"subscribe_traffic_flow","data":{}}""",
            """{"type":"get_route","data":{"fromLat":1.0,"fromLng":2.0,"toLat":3.0,"toLng":4.0,"profile":"truck","avoidTolls":true,"avoidFerries":false,"avoidMotorways":false,"alternatives":2,"waypoints":[[5.0,6.0]],"arriveAt":"2026-01-01T10:00:00Z"}}"""
        ).forEach { assertEquals(JsonParser.parseString(it), nextSent()) }

        // Time must not be advanced before the heartbeat is scheduled, since a delay counts from
        // when its coroutine starts.
        until { jobs.children.count() == 1 } // the heartbeat started on open
        repeat(2) {
            // Each advance is 1 ms past 15 s, and each one yields exactly one ping frame.
            scheduler.advanceTimeBy(15_001)
            assertEquals(JsonParser.parseString("""{"type":"ping"}"""), nextSent())
        }
    }

    @Test
    fun reconnectWaitsLongerAfterEachFailureAndStartsOverAfterAnOpen() {
        // Two failed upgrade requests and then a successful one, served in that order.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        server.enqueue(MockResponse().withWebSocketUpgrade(relay))
        client.connect()
        until { jobs.children.count() == 1 } // first failure: retry in 2 s
        scheduler.advanceTimeBy(2_001)
        until { server.requestCount == 2 && jobs.children.count() == 1 } // second failure: retry in 4 s
        // Trace: the second failure scheduled its retry 4 s out, so 2_001 ms of virtual time
        // leaves it pending. The real-time sleep gives a stray request time to arrive before the
        // count is checked.
        scheduler.advanceTimeBy(2_001)
        Thread.sleep(300)
        assertEquals(2, server.requestCount)
        // Now 4_001 ms have passed since the second failure, so the third request is made and gets
        // the upgrade.
        scheduler.advanceTimeBy(2_000)
        opened.poll(5, SECONDS)!!
        until { jobs.children.count() == 1 } // the heartbeat
        // Kept so that the heartbeat can be told apart from the retry job that follows the drop.
        val heartbeat = jobs.children.single()
        // the relay goes away after the open, and comes back on the same port
        server.shutdown()
        // The single child not being the heartbeat shows that the heartbeat was cancelled when the
        // connection dropped.
        until { jobs.children.singleOrNull().let { it != null && it !== heartbeat } } // retry in 2 s again
        val back = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), relayPort) }
        // After 2_001 ms the retry reaches the new server, so the delay went back to 2 s after the
        // open instead of growing from 4 s.
        back.enqueue(MockResponse().setResponseCode(500))
        scheduler.advanceTimeBy(2_001)
        until { back.requestCount == 1 }
        back.shutdown()
    }

    @Test
    fun disconnectClosesWithoutReconnecting() {
        open()
        until { jobs.children.count() == 1 } // the heartbeat
        client.disconnect()
        Thread.sleep(500) // the relay answers the close
        // A full minute of virtual time covers every retry delay seen above, yet nothing is
        // launched.
        scheduler.advanceTimeBy(60_000)
        Thread.sleep(300)
        // No coroutine is left, and the server saw only the single upgrade request, so no
        // reconnect happened.
        assertEquals(listOf(0, 1), listOf(jobs.children.count(), server.requestCount))
    }
}
