/*
 * Keeps one OkHttp WebSocket open to a relay server and turns its JSON messages into state flows
 * of warnings, fuel prices, station ratings, parking spots, traffic incidents and traffic flow.
 * connect() opens the socket. A successful open resets the backoff counter and starts a heartbeat
 * that pings every 15 s. When no pong has been seen for over 25 s, the heartbeat closes the
 * socket, and a close or failure schedules reconnect() unless disconnect() set the disconnected
 * flag. Each incoming message's "type" picks a handler in messageHandlers, which replaces the
 * matching flow's whole list. Outgoing calls serialize a {type, data} map onto the current socket,
 * and requestRoute is answered through the single pending routeCallback.
 */
package com.dratara.nav.data.remote

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dratara.nav.model.FuelPrice
import com.dratara.nav.model.GasStationRating
import com.dratara.nav.model.Instruction
import com.dratara.nav.model.ParkingSpot
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TrafficIncident
import com.dratara.nav.model.Warning
import com.dratara.nav.model.WarningType
import com.dratara.nav.util.Endpoint
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * serverUrl defaults to Endpoint.RELAY.defaultUrl. scope runs the heartbeat and the delayed
 * reconnects, so if a caller passes in a scope and later cancels it, neither of them runs again.
 */
class ServerClient(
    private val serverUrl: String = Endpoint.RELAY.defaultUrl,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {
    /**
     * Holds the socket from the latest connect() and is cleared by disconnect(). Every send goes
     * through it and is skipped while it is null.
     */
    private var webSocket: WebSocket? = null
    private val gson = Gson()
    /**
     * One client serves every connect(), and each call opens a new WebSocket through it with these
     * timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Each job is cancelled before it is replaced, so only the latest pending reconnect and the
     * latest heartbeat loop stay live.
     */
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Counts drops since the last successful open and is the exponent of the backoff delay in
     * reconnect().
     */
    private var reconnectAttempts = 0
    // Set by disconnect() until the next connect(), so that the closes it causes don't reconnect.
    private var disconnected = false
    /**
     * Wall-clock millis of the last pong or "connected" message, or of the last
     * connect()/startHeartbeat(). The heartbeat measures silence from this value.
     */
    private var lastPongTime = 0L
    /**
     * Each private MutableStateFlow is exposed as a read-only Flow. Handlers replace the whole
     * list, so collectors always see a full snapshot, and a list equal to the current one is not
     * re-emitted.
     */
    private val _warnings = MutableStateFlow<List<Warning>>(emptyList())
    val warnings: Flow<List<Warning>> = _warnings

    private val _fuelPrices = MutableStateFlow<List<FuelPrice>>(emptyList())
    val fuelPrices: Flow<List<FuelPrice>> = _fuelPrices

    private val _ratings = MutableStateFlow<List<GasStationRating>>(emptyList())
    val ratings: Flow<List<GasStationRating>> = _ratings

    private val _parkingSpots = MutableStateFlow<List<ParkingSpot>>(emptyList())
    val parkingSpots: Flow<List<ParkingSpot>> = _parkingSpots

    private val _trafficIncidents = MutableStateFlow<List<TrafficIncident>>(emptyList())
    val trafficIncidents: Flow<List<TrafficIncident>> = _trafficIncidents
    
    private val _trafficFlow = MutableStateFlow<List<TrafficFlowMeasurement>>(emptyList())
    val trafficFlow: Flow<List<TrafficFlowMeasurement>> = _trafficFlow

    // Pending callback for current route request
    private var routeCallback: ((Result<List<Route>>) -> Unit)? = null

    // Data-driven message dispatch
    private val messageHandlers: Map<String, (JsonObject) -> Unit> = mapOf(
        "warnings_update" to { data ->
            _warnings.value = data.getAsJsonArray("warnings")?.map { elem ->
                val obj = elem.asJsonObject
                // Fields here are read without null checks, so a missing id, lat, lng or type
                // throws. Because this handler has no try, one bad element aborts the whole
                // update: onMessage swallows the exception and _warnings keeps its previous list.
                Warning(
                    id = obj.get("id").asString,
                    lat = obj.get("lat").asDouble,
                    lng = obj.get("lng").asDouble,
                    type = WarningType.fromString(obj.get("type").asString.uppercase()),
                    severity = obj.get("severity")?.asInt ?: 1,
                    confirmedCount = obj.get("confirmed_count")?.asInt ?: 0,
                    deniedCount = obj.get("denied_count")?.asInt ?: 0
                )
            } ?: emptyList()
        },
        "fuel_prices_update" to { data ->
            _fuelPrices.value = data.getAsJsonArray("prices")?.map { elem ->
                val obj = elem.asJsonObject
                // This has the same all-or-nothing parsing as warnings. currency falls back to
                // "EUR", and every price received from the server is marked isVerified.
                FuelPrice(
                    id = obj.get("id").asString,
                    lat = obj.get("lat").asDouble,
                    lng = obj.get("lng").asDouble,
                    stationName = obj.get("station_name").asString,
                    fuelType = obj.get("fuel_type").asString,
                    price = obj.get("price").asDouble,
                    currency = obj.get("currency")?.asString ?: "EUR",
                    isVerified = true
                )
            } ?: emptyList()
        },
        "ratings_update" to { data ->
            _ratings.value = data.getAsJsonArray("ratings")?.map { elem ->
                val obj = elem.asJsonObject
                // Missing avg_rating and total_ratings become 0. A missing id, lat, lng or
                // station_name fails the whole update.
                GasStationRating(
                    id = obj.get("id").asString,
                    lat = obj.get("lat").asDouble,
                    lng = obj.get("lng").asDouble,
                    stationName = obj.get("station_name").asString,
                    avgRating = obj.get("avg_rating")?.asFloat ?: 0f,
                    totalRatings = obj.get("total_ratings")?.asInt ?: 0
                )
            } ?: emptyList()
        },
        "parking_spots_update" to { data ->
            _parkingSpots.value = data.getAsJsonArray("spots")?.mapNotNull { elem ->
                try {
                    // Unlike the handlers above, each element has its own try, so a malformed spot
                    // is dropped alone and the rest are kept.
                    val obj = elem.asJsonObject
                    // Spots without an id are skipped instead of being given a made-up one.
                    val id = obj.get("id")?.asString ?: return@mapNotNull null
                    // A spot without a timestamp is stamped with the time of receipt.
                    ParkingSpot(
                        id = id,
                        lat = obj.get("lat").asDouble,
                        lng = obj.get("lng").asDouble,
                        timestamp = obj.get("timestamp")?.asLong ?: System.currentTimeMillis()
                    )
                } catch (e: Exception) { null }
            } ?: emptyList()
        },
        "traffic_flow_update" to { data ->
            _trafficFlow.value = data.getAsJsonArray("flows")?.mapNotNull { elem ->
                try {
                    // parseTrafficFlow defaults every field. An element is dropped here only if it
                    // is not an object or one of its fields has a type that cannot convert, such
                    // as a JSON null.
                    parseTrafficFlow(elem.asJsonObject)
                } catch (e: Exception) { null }
            } ?: emptyList()
        },
        "traffic_update" to { data ->
            _trafficIncidents.value = data.getAsJsonArray("incidents")?.mapNotNull { elem ->
                try {
                    val obj = elem.asJsonObject
                    val id = obj.get("id")?.asString ?: return@mapNotNull null
                    // Absent fields take the defaults below. Examples: type "hazard", severity 1,
                    // startTime now, endTime 0 and direction "both". After parsing, only incidents
                    // whose isActive is true are kept.
                    TrafficIncident(
                        id = id,
                        lat = obj.get("lat").asDouble,
                        lng = obj.get("lng").asDouble,
                        type = obj.get("type")?.asString ?: "hazard",
                        severity = obj.get("severity")?.asInt ?: 1,
                        description = obj.get("description")?.asString ?: "",
                        source = obj.get("source")?.asString ?: "",
                        startTime = obj.get("start_time")?.asLong ?: System.currentTimeMillis(),
                        endTime = obj.get("end_time")?.asLong ?: 0L,
                        roadName = obj.get("road_name")?.asString ?: "",
                        affectedDirection = obj.get("affected_direction")?.asString ?: "both"
                    )
                } catch (e: Exception) { null }
            }?.filter { it.isActive } ?: emptyList()
        },
        "route_response" to { data ->
            val cb = routeCallback
            // The callback is taken and cleared before it is invoked. A response with no pending
            // request does nothing, a second response never reaches the same caller, and a
            // requestRoute made inside the callback keeps its own new callback.
            routeCallback = null
            cb?.invoke(parseTomTomRoute(data))
        }
    )

    /**
     * Opens a new socket each time. It is called by the app for the first connection and by
     * reconnect() after a drop.
     */
    fun connect() {
        // When reconnectJob itself calls connect(), this cancels the running coroutine. connect()
        // contains no suspension point, so it still runs to the end.
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        lastPongTime = System.currentTimeMillis()
        // Clearing the flag re-enables automatic reconnects for this new socket.
        disconnected = false

        val request = Request.Builder().url(serverUrl).build()
        
        // newWebSocket returns at once while the handshake proceeds in the background. The
        // listener methods below are invoked by OkHttp, not on scope.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open restarts the backoff sequence for the next drop.
                resetReconnect()
                startHeartbeat()
            }

            // Unparsable text, a missing "type", a missing "data" object or an unknown type is
            // ignored. Any exception from parsing or from a handler is swallowed, leaving the
            // flows as they were.
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val msg = gson.fromJson(text, JsonObject::class.java)
                    val type = msg.get("type")?.asString ?: return
                    if (type == "pong") {
                        lastPongTime = System.currentTimeMillis()
                        return
                    }
                    // Every message except pong must carry a "data" object, including "connected",
                    // or it is dropped before dispatch.
                    val data = msg.getAsJsonObject("data") ?: return

                    when (type) {
                        "connected" -> lastPongTime = System.currentTimeMillis()
                        else -> messageHandlers[type]?.invoke(data)
                    }
                } catch (e: Exception) { }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Both close and failure stop the heartbeat and schedule a reconnect, unless
                // disconnect() asked for the close: a close callback that arrives after it
                // schedules nothing.
                heartbeatJob?.cancel()
                if (!disconnected) reconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                heartbeatJob?.cancel()
                if (!disconnected) reconnect()
            }
        })
    }

    /**
     * Time line with no pong at all: at 15 s the silence is 15 s, which is not over 25 s, so a
     * ping is sent. At 30 s the silence is 30 s, so the socket is closed with 1001. Each pong
     * moves the baseline forward.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        // Resetting the baseline at open stops an old lastPongTime from closing a fresh socket at
        // its first check.
        lastPongTime = System.currentTimeMillis()
        heartbeatJob = scope.launch {
            delay(15_000)
            while (isActive) {
                if (System.currentTimeMillis() - lastPongTime > 25_000) {
                    // Closing the socket leads to onClosed or onFailure, which schedule the
                    // reconnect. The loop itself just ends.
                    webSocket?.close(1001, "No pong")
                    return@launch
                }
                webSocket?.send(gson.toJson(mapOf("type" to "ping")))
                delay(15_000)
            }
        }
    }

    /**
     * Backoff example: attempts 1, 2, 3, 4 and 5 wait 2, 4, 8, 16 and 32 s. From attempt 6 onward,
     * the exponent stays at 5, so each wait is 32 s.
     */
    private fun reconnect() {
        reconnectAttempts++
        reconnectJob?.cancel()
        val delayMs = minOf((1 shl reconnectAttempts.coerceAtMost(5)) * 1000L, 60_000L)
        reconnectJob = scope.launch {
            delay(delayMs)
            // connect() leaves reconnectAttempts as it is; only a successful open resets it, so
            // each failed reconnect waits longer than the one before.
            connect()
        }
    }

    /**
     * Public so the counter can also be reset from outside. Inside this class, only onOpen calls
     * it.
     */
    fun resetReconnect() { reconnectAttempts = 0 }

    /** Parse TrafficFlowMeasurement from server JSON */
    private fun parseTrafficFlow(json: JsonObject) = TrafficFlowMeasurement(
        siteId          = json.get("site_id")?.asString ?: "",
        lat             = json.get("lat")?.asDouble ?: 0.0,
        lng             = json.get("lng")?.asDouble ?: 0.0,
        roadName        = json.get("road_name")?.asString
                          ?: json.get("frc")?.asString ?: "",
        speed           = json.get("speed")?.asDouble ?: 0.0,
        vehicleFlow     = json.get("vehicle_flow")?.asInt ?: 0,
        speedLimit      = json.get("speed_limit")?.asDouble
                          ?: json.get("freeFlowSpeed")?.asDouble ?: 100.0,
        freeFlowSpeed   = json.get("freeFlowSpeed")?.asDouble ?: 0.0,
        confidence      = json.get("confidence")?.asDouble ?: 1.0,
        measuredAt      = json.get("measured_at")?.asLong ?: System.currentTimeMillis()
    )

    /**
     * Converts a route_response payload into routes, giving a failure if the payload has "error",
     * has no "routes" array, yields no usable route, or throws anywhere while parsing.
     */
    private fun parseTomTomRoute(data: JsonObject): Result<List<Route>> {
        return try {
            // If "error" is not a JSON string, asString throws, and the catch below still turns it
            // into a failure.
            if (data.has("error")) return Result.failure(Exception(data.get("error").asString))
            val routesArray = data.getAsJsonArray("routes") ?: return Result.failure(Exception("No routes"))
            val routes = mutableListOf<Route>()

            for (routeElem in routesArray) {
                val routeObj = routeElem.asJsonObject
                // Route entries without a summary are skipped rather than failing the whole
                // response.
                val summary = routeObj.getAsJsonObject("summary") ?: continue

                val distance = summary.get("lengthInMeters")?.asDouble ?: 0.0
                val duration = summary.get("travelTimeInSeconds")?.asDouble ?: 0.0

                // Points of all legs are joined in order into one [lat, lng] list. A missing
                // coordinate becomes 0.0.
                val polyline = mutableListOf<List<Double>>()
                val legs = routeObj.getAsJsonArray("legs")
                legs?.forEach { legElem ->
                    val leg = legElem.asJsonObject
                    val points = leg.getAsJsonArray("points")
                    points?.forEach { pt ->
                        val p = pt.asJsonObject
                        polyline.add(listOf(p.get("latitude")?.asDouble ?: 0.0, p.get("longitude")?.asDouble ?: 0.0))
                    }
                }

                val instructions = mutableListOf<Instruction>()
                val guidance = routeObj.getAsJsonObject("guidance")
                val guidanceSteps = guidance?.getAsJsonArray("instructions")?.map { it.asJsonObject } ?: emptyList()
                guidanceSteps.forEachIndexed { i, instr ->
                    // Offsets and travel times count from the route's start: a step runs to the
                    // next instruction, and the last (arrival) gets 0.
                    fun toNext(key: String) = guidanceSteps.getOrNull(i + 1)?.let { next ->
                        (next.get(key)?.asDouble ?: 0.0) - (instr.get(key)?.asDouble ?: 0.0)
                    } ?: 0.0
                    // The text comes from the first of these that is present: the nested
                    // instruction.message, the step's message, its instructionType, or "".
                    val text = instr.get("instruction")?.asJsonObject?.get("message")?.asString
                        ?: instr.get("message")?.asString
                        ?: instr.get("instructionType")?.asString ?: ""
                    // Arguments follow Instruction's constructor order: the two toNext values, the
                    // text, 0f, the street, and null. For example, offsets 0, 350 and 1200 give
                    // distances 350, 850 and 0.
                    instructions.add(Instruction(
                        toNext("routeOffsetInMeters"),
                        toNext("travelTimeInSeconds"),
                        text,
                        0f,
                        instr.get("street")?.asString ?: "",
                        null
                    ))
                }

                // Metres become kilometres, so 12345 m becomes 12.345, and duration stays in
                // seconds. The "car" profile is replaced by requestRoute's callback with the
                // profile that was asked for.
                routes.add(Route(
                    distance = distance / 1000.0,
                    duration = duration,
                    polyline = polyline,
                    instructions = instructions,
                    profile = "car",
                ))
            }
            if (routes.isEmpty()) Result.failure(Exception("No routes parsed"))
            else Result.success(routes)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only position, type and severity are sent. The enum name is lowercased here, while
     * warnings_update uppercases the incoming type before WarningType.fromString.
     */
    fun submitWarning(warning: Warning) {
        val msg = mapOf(
            "type" to "submit_warning",
            "data" to mapOf("lat" to warning.lat, "lng" to warning.lng, "type" to warning.type.name.lowercase(), "severity" to warning.severity)
        )
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * stillThere tells the server whether the user confirms or denies the warning with this id.
     */
    fun confirmWarning(warningId: String, stillThere: Boolean) {
        val msg = mapOf("type" to "confirm_warning", "data" to mapOf("id" to warningId, "still_there" to stillThere))
        webSocket?.send(gson.toJson(msg))
    }

    fun submitFuelPrice(price: FuelPrice) {
        val msg = mapOf("type" to "submit_fuel_price", "data" to mapOf("lat" to price.lat, "lng" to price.lng, "station_name" to price.stationName, "fuel_type" to price.fuelType, "price" to price.price, "currency" to price.currency))
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * This sends the three per-category scores, while ratings_update reads back only avg_rating
     * and total_ratings.
     */
    fun submitRating(rating: GasStationRating) {
        val msg = mapOf("type" to "submit_rating", "data" to mapOf("lat" to rating.lat, "lng" to rating.lng, "station_name" to rating.stationName, "price_rating" to rating.priceRating, "clean_rating" to rating.cleanRating, "service_rating" to rating.serviceRating))
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * Like the other senders, this only queues a request and returns. Any reply arrives later
     * through onMessage and the matching handler, and nothing is sent while webSocket is null.
     */
    fun requestWarningsInArea(lat: Double, lng: Double, radius: Int = 5000) {
        val msg = mapOf("type" to "get_warnings", "data" to mapOf("lat" to lat, "lng" to lng, "radius" to radius))
        webSocket?.send(gson.toJson(msg))
    }

    fun requestFuelPrices(lat: Double, lng: Double, radius: Int = 10000) {
        val msg = mapOf("type" to "get_fuel_prices", "data" to mapOf("lat" to lat, "lng" to lng, "radius" to radius))
        webSocket?.send(gson.toJson(msg))
    }

    fun submitParkingSpot(lat: Double, lng: Double) {
        val msg = mapOf("type" to "submit_parking_spot", "data" to mapOf("lat" to lat, "lng" to lng))
        webSocket?.send(gson.toJson(msg))
    }

    fun requestParkingSpots(lat: Double, lng: Double, radius: Int = 5000) {
        val msg = mapOf("type" to "get_parking_spots", "data" to mapOf("lat" to lat, "lng" to lng, "radius" to radius))
        webSocket?.send(gson.toJson(msg))
    }

    fun requestTraffic(lat: Double, lng: Double, radius: Int = 10000) {
        val msg = mapOf("type" to "get_traffic", "data" to mapOf("lat" to lat, "lng" to lng, "radius" to radius))
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * The server expects a "data" key even here, so an empty object is sent.
     */
    fun subscribeTraffic() {
        val msg = mapOf("type" to "subscribe_traffic", "data" to emptyMap<String, Any>())
        webSocket?.send(gson.toJson(msg))
    }

    fun requestTrafficFlow(lat: Double, lng: Double, radius: Int = 10000) {
        val msg = mapOf("type" to "get_traffic_flow", "data" to mapOf("lat" to lat, "lng" to lng, "radius" to radius))
        webSocket?.send(gson.toJson(msg))
    }
    
    /**
     * Sends the points as [first, second] pairs instead of a centre and radius. It uses the same
     * message type as the overload above.
     */
    fun requestTrafficFlow(points: List<Pair<Double, Double>>) {
        val pointsJson = points.map { listOf(it.first, it.second) }
        val msg = mapOf("type" to "get_traffic_flow", "data" to mapOf("points" to pointsJson))
        webSocket?.send(gson.toJson(msg))
    }

    fun subscribeTrafficFlow() {
        val msg = mapOf("type" to "subscribe_traffic_flow", "data" to emptyMap<String, Any>())
        webSocket?.send(gson.toJson(msg))
    }

    fun requestRoute(
        fromLat: Double, fromLng: Double,
        toLat: Double, toLng: Double,
        profile: String = "car",
        avoidTolls: Boolean = false,
        avoidFerries: Boolean = false,
        avoidMotorways: Boolean = false,
        alternatives: Int = 0,
        waypoints: List<Pair<Double, Double>> = emptyList(),
        arriveAt: String? = null,
        onResult: (Result<List<Route>>) -> Unit
    ) {
        // Only one route request can be pending: a new call replaces the previous callback, and
        // whichever route_response arrives next is delivered to the latest caller, its routes
        // labelled with the requested profile.
        routeCallback = { result -> onResult(result.map { routes -> routes.map { it.copy(profile = profile) } }) }
        // The map is mutable so that "arriveAt" is added only when given, and is absent from the
        // message otherwise.
        val data = mutableMapOf(
            "fromLat" to fromLat, "fromLng" to fromLng,
            "toLat" to toLat, "toLng" to toLng,
            "profile" to profile,
            "avoidTolls" to avoidTolls, "avoidFerries" to avoidFerries, "avoidMotorways" to avoidMotorways,
            "alternatives" to alternatives,
            "waypoints" to waypoints.map { listOf(it.first, it.second) }
        )
        if (arriveAt != null) data["arriveAt"] = arriveAt
        val msg = mapOf("type" to "get_route", "data" to data)
        // If there is no open socket, nothing is sent and onResult gets a failure at once.
        if (webSocket?.send(gson.toJson(msg)) != true) {
            routeCallback = null
            onResult(Result.failure(Exception("Not connected to the relay")))
        }
    }

    /**
     * The flag is set before close() so that the close callbacks this triggers do not schedule a
     * reconnect. Nulling webSocket makes later sends no-ops and makes requestRoute fail at once.
     */
    fun disconnect() {
        disconnected = true
        heartbeatJob?.cancel()
        reconnectJob?.cancel()
        webSocket?.close(1000, "App closing")
        webSocket = null
    }
}
