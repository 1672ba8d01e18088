// Stand-in for Valhalla's POST "route" (ValhallaClient): shortest trips over the named streets of
// stubs/data/osm.json; it also builds the TomTom-form routes of the relay's get_route (Relay.kt).
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A graph of the named ways (an edge per consecutive node pair, both directions); each location
 * snaps to the nearest graph node, legs are shortest paths between consecutive locations.
 */
class Routing(private val osm: Osm) {
    private class Edge(val to: Long, val length: Double, val street: String)
    private val graph = HashMap<Long, MutableList<Edge>>()
    private val speedsKmh = mapOf(
        "auto" to 40, "car" to 40, "truck" to 35, "motorcycle" to 40, "bicycle" to 15, "pedestrian" to 5
    )

    init {
        for (w in osm.elements) {
            val name = osm.tag(w, "name")
            if (osm.type(w) != "way" || name == null || osm.tag(w, "highway") == null) continue
            osm.nodeIds(w).zipWithNext { a, b ->
                val length = dist(osm.point(a), osm.point(b))
                graph.getOrPut(a) { mutableListOf() } += Edge(b, length, name)
                graph.getOrPut(b) { mutableListOf() } += Edge(a, length, name)
            }
        }
    }

    /** A maneuver: its text, the street it goes on (none on arrival), its length in metres. */
    class Maneuver(val text: String, val street: String?, val meters: Double, val turnAngle: Int?)

    /** Metres per second of a costing (Valhalla) or travel mode (TomTom). */
    fun speed(costing: String): Double = (speedsKmh[costing] ?: 40) / 3.6

    /** The node path of each leg, or null when a location lies over 1 km from the graph. */
    fun trip(locations: List<P>, avoid: Set<Set<Long>> = emptySet()): List<List<Long>>? {
        // Snaps only within 1 km; Valhalla's default search cutoff is 35 km.
        val snapped = locations.map { p -> graph.keys.minBy { dist(p, osm.point(it)) }.takeIf { dist(p, osm.point(it)) <= 1000 } ?: return null }
        return snapped.zipWithNext { a, b -> shortest(a, b, avoid) }
    }

    /** A second trip with the first one's edges made three times as long, or null when it is the same. */
    fun alternative(locations: List<P>, first: List<List<Long>>): List<List<Long>>? =
        trip(locations, first.flatMap { leg -> leg.zipWithNext { a, b -> setOf(a, b) } }.toSet())?.takeIf { it != first }

    private fun shortest(from: Long, to: Long, avoid: Set<Set<Long>>): List<Long> {
        val best = hashMapOf(from to 0.0)
        val prev = HashMap<Long, Long>()
        val queue = PriorityQueue<Pair<Double, Long>>(compareBy { it.first })
        queue += 0.0 to from
        while (queue.isNotEmpty()) {
            val (d, n) = queue.poll()
            if (n == to) break
            if (d > best.getValue(n)) continue
            for (e in graph.getValue(n)) {
                val nd = d + e.length * (if (setOf(n, e.to) in avoid) 3 else 1)
                if (nd < (best[e.to] ?: Double.MAX_VALUE)) { best[e.to] = nd; prev[e.to] = n; queue += nd to e.to }
            }
        }
        return generateSequence(to) { prev[it] }.toList().reversed()
    }

    fun points(leg: List<Long>): List<P> = leg.map(osm::point)
    fun length(leg: List<Long>): Double = points(leg).zipWithNext(::dist).sum()

    /**
     * A maneuver at the start, one where the street changes or the heading turns more than 30
     * degrees, and one on arrival.
     */
    fun maneuvers(leg: List<Long>, last: Boolean): List<Maneuver> {
        val pts = points(leg)
        val streets = leg.zipWithNext { a, b -> graph.getValue(a).filter { it.to == b }.minBy { it.length }.street }
        val heads = pts.zipWithNext(::bearing)
        val lengths = pts.zipWithNext(::dist)
        fun turn(i: Int) = (heads[i] - heads[i - 1] + 540) % 360 - 180
        val starts = streets.indices.filter { it == 0 || streets[it] != streets[it - 1] || abs(turn(it)) > 30 }
        val compass = listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest")
        return starts.mapIndexed { k, s ->
            val meters = lengths.subList(s, starts.getOrElse(k + 1) { streets.size }).sum()
            val text = when {
                s == 0 -> "Head ${compass[((heads[0] + 22.5) / 45).toInt() % 8]} on ${streets[0]}."
                turn(s) > 30 -> "Turn right onto ${streets[s]}."
                turn(s) < -30 -> "Turn left onto ${streets[s]}."
                else -> "Continue onto ${streets[s]}."
            }
            Maneuver(text, streets[s], meters, if (s == 0) null else ((turn(s) + 360) % 360).roundToInt())
        } + Maneuver(if (last) "You have arrived at your destination." else "You have arrived at your waypoint.", null, 0.0, null)
    }

    /** Answers a Valhalla route request: HTTP code and body. */
    fun valhalla(body: String): Pair<Int, Any> {
        val req = JsonParser.parseString(body).asJsonObject
        val locations = req.getAsJsonArray("locations").map { it.asJsonObject.let { l -> P(l["lat"].asDouble, l["lon"].asDouble) } }
        val speed = speed(req["costing"]?.asString ?: "auto")
        val miles = ((req.getAsJsonObject("directions_options")?.get("units") ?: req["units"])?.asString ?: "km").startsWith("mi")
        val unit = if (miles) 1609.344 else 1000.0
        val geojson = req["shape_format"]?.asString == "geojson"
        val first = trip(locations)
            ?: return 400 to mapOf("error_code" to 171, "error" to "No suitable edges near location", "status_code" to 400, "status" to "Bad Request")
        fun round(v: Double) = Math.round(v * 1000) / 1000.0
        fun tripJson(legs: List<List<Long>>): Map<String, Any> {
            val total = legs.sumOf(::length)
            return mapOf(
                "legs" to legs.mapIndexed { i, leg ->
                    val pts = points(leg)
                    // A polyline5 request also gets precision 6 here, and maneuvers lack
                    // Valhalla's type and shape indexes.
                    mapOf(
                        "summary" to mapOf("length" to round(length(leg) / unit), "time" to round(length(leg) / speed)),
                        "shape" to if (geojson) mapOf("type" to "LineString", "coordinates" to pts.map { listOf(it.lng, it.lat) }) else polyline6(pts),
                        "maneuvers" to maneuvers(leg, i == legs.lastIndex).map { m ->
                            mapOf("instruction" to m.text, "length" to round(m.meters / unit), "time" to round(m.meters / speed),
                                "street_names" to m.street?.let { listOf(it) }, "turn_angle" to m.turnAngle)
                        }
                    )
                },
                "summary" to mapOf("length" to round(total / unit), "time" to round(total / speed)),
                "units" to if (miles) "miles" else "kilometers",
                "status" to 0
            )
        }
        val answer = mutableMapOf<String, Any>("trip" to tripJson(first))
        // At most one alternative, whatever number is asked; Valhalla can return up to that many.
        if ((req["alternatives"]?.asInt ?: 0) > 0) alternative(locations, first)?.let { answer["alternatives"] = listOf(mapOf("trip" to tripJson(it))) }
        return 200 to answer
    }

    /** Answers the relay's get_route data with routes in TomTom's form, or an error. */
    fun tomTom(data: JsonObject): Map<String, Any> {
        val waypoints = data.getAsJsonArray("waypoints")?.map { P(it.asJsonArray[0].asDouble, it.asJsonArray[1].asDouble) } ?: emptyList()
        val locations = listOf(P(data["fromLat"].asDouble, data["fromLng"].asDouble)) + waypoints + P(data["toLat"].asDouble, data["toLng"].asDouble)
        val speed = speed(data["profile"]?.asString ?: "car")
        val first = trip(locations) ?: return mapOf("error" to "No route: a location lies off the road network")
        val alternative = if ((data["alternatives"]?.asInt ?: 0) > 0) alternative(locations, first) else null
        fun summary(meters: Double) = mapOf("lengthInMeters" to meters.roundToInt(), "travelTimeInSeconds" to (meters / speed).roundToInt())
        // Instructions lack the point, pointIndex and maneuver fields that TomTom's carry.
        return mapOf("routes" to listOfNotNull(first, alternative).map { legs ->
            var offset = 0.0
            mapOf(
                "summary" to summary(legs.sumOf(::length)),
                "legs" to legs.map { leg ->
                    mapOf("summary" to summary(length(leg)), "points" to points(leg).map { mapOf("latitude" to it.lat, "longitude" to it.lng) })
                },
                "guidance" to mapOf("instructions" to legs.flatMapIndexed { i, leg ->
                    maneuvers(leg, i == legs.lastIndex).map { m ->
                        mapOf("routeOffsetInMeters" to offset.roundToInt(), "travelTimeInSeconds" to (offset / speed).roundToInt(),
                            "message" to m.text, "street" to m.street).also { offset += m.meters }
                    }
                })
            )
        })
    }
}
