// Stand-in for the relay server behind ServerClient's WebSocket: keeps what clients submit in
// memory, answers get_/subscribe_ messages with *_update messages, traffic from
// stubs/data/traffic.json, routes in TomTom's form built by Routing.kt.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Lists are filtered by distance from the message's lat/lng (radius, 5000 m when absent); a
 * message without lat/lng gets everything. After a submit_* or confirm_warning the sender gets
 * the matching *_update around that point.
 */
class Relay(private val routing: Routing) {
    val warnings = CopyOnWriteArrayList<JsonObject>()
    val fuelPrices = CopyOnWriteArrayList<JsonObject>()
    val ratings = CopyOnWriteArrayList<JsonObject>()
    val parkingSpots = CopyOnWriteArrayList<JsonObject>()

    /** The data of the last get_route message. */
    @Volatile var lastRouteRequest: JsonObject? = null

    private val traffic = JsonParser.parseString(readData("traffic.json")).asJsonObject
    private var nextId = 1

    fun listener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            send(webSocket, "connected", mapOf("server_time" to System.currentTimeMillis()))
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handle(webSocket, JsonParser.parseString(text).asJsonObject)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private fun send(ws: WebSocket, type: String, data: Any) = ws.send(gson.toJson(mapOf("type" to type, "data" to data)))

    private fun near(items: List<JsonObject>, q: JsonObject): List<JsonObject> {
        if (!q.has("lat")) return items
        val p = P(q["lat"].asDouble, q["lng"].asDouble)
        val radius = q["radius"]?.asDouble ?: 5000.0
        return items.filter { dist(p, P(it["lat"].asDouble, it["lng"].asDouble)) <= radius }
    }

    /** Flow sites near lat/lng/radius, or within 100 m of the line through the points sent. */
    private fun flows(q: JsonObject): List<JsonObject> {
        val now = System.currentTimeMillis()
        val all = traffic.getAsJsonArray("flows").map { it.asJsonObject.deepCopy().apply { addProperty("measured_at", now) } }
        val points = q.getAsJsonArray("points")?.map { P(it.asJsonArray[0].asDouble, it.asJsonArray[1].asDouble) } ?: return near(all, q)
        return all.filter { f ->
            val p = P(f["lat"].asDouble, f["lng"].asDouble)
            (points.map { dist(p, it) } + points.zipWithNext { a, b -> segDist(p, a, b) }).any { it <= 100 }
        }
    }

    /** One entry per station (name and position) with its average over all ratings' three scores. */
    private fun stationRatings(q: JsonObject) = near(ratings, q).groupBy { Triple(it["station_name"].asString, it["lat"].asDouble, it["lng"].asDouble) }
        .map { (station, rs) ->
            val average = rs.map { (it["price_rating"].asDouble + it["clean_rating"].asDouble + it["service_rating"].asDouble) / 3 }.average()
            mapOf(
                "id" to "station_${ratings.indexOf(rs[0])}", "lat" to station.second, "lng" to station.third,
                "station_name" to station.first, "avg_rating" to Math.round(average * 100) / 100.0, "total_ratings" to rs.size
            )
        }

    private fun stored(d: JsonObject, prefix: String) = d.deepCopy().apply {
        addProperty("id", "$prefix${nextId++}")
        addProperty("timestamp", System.currentTimeMillis())
    }

    @Synchronized
    private fun handle(ws: WebSocket, msg: JsonObject) {
        val d = msg.getAsJsonObject("data") ?: JsonObject()
        when (msg["type"]?.asString) {
            "ping" -> ws.send(gson.toJson(mapOf("type" to "pong")))
            "get_warnings" -> send(ws, "warnings_update", mapOf("warnings" to near(warnings, d)))
            "get_fuel_prices" -> send(ws, "fuel_prices_update", mapOf("prices" to near(fuelPrices, d)))
            "get_parking_spots" -> send(ws, "parking_spots_update", mapOf("spots" to near(parkingSpots, d)))
            "get_traffic", "subscribe_traffic" ->
                send(ws, "traffic_update", mapOf("incidents" to near(traffic.getAsJsonArray("incidents").map { it.asJsonObject }, d)))
            "get_traffic_flow", "subscribe_traffic_flow" -> send(ws, "traffic_flow_update", mapOf("flows" to flows(d)))
            "get_route" -> { lastRouteRequest = d; send(ws, "route_response", routing.tomTom(d)) }
            "submit_warning" -> {
                warnings += stored(d, "w").apply { addProperty("confirmed_count", 0); addProperty("denied_count", 0) }
                send(ws, "warnings_update", mapOf("warnings" to near(warnings, d)))
            }
            "confirm_warning" -> {
                val w = warnings.firstOrNull { it["id"].asString == d["id"]?.asString } ?: return
                val key = if (d["still_there"].asBoolean) "confirmed_count" else "denied_count"
                w.addProperty(key, w[key].asInt + 1)
                send(ws, "warnings_update", mapOf("warnings" to near(warnings, w)))
            }
            "submit_fuel_price" -> { fuelPrices += stored(d, "f"); send(ws, "fuel_prices_update", mapOf("prices" to near(fuelPrices, d))) }
            "submit_rating" -> { ratings += d; send(ws, "ratings_update", mapOf("ratings" to stationRatings(d))) }
            "submit_parking_spot" -> { parkingSpots += stored(d, "p"); send(ws, "parking_spots_update", mapOf("spots" to near(parkingSpots, d))) }
        }
    }
}
