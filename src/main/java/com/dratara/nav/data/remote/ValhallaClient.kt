/*
 * Requests routes from a routing server over HTTP and turns the JSON reply into Route objects.
 * getRoute checks the straight-line distance, builds a request body from the locations and
 * avoidance options, and posts it to each configured server until one answers with success. The
 * reply's main trip and any trips under "alternatives" go through parseTrip, which parses each leg
 * with parseRoute and joins the legs into one Route. parseRoute reads the leg shape as a
 * coordinate array, a GeoJSON object or an encoded polyline, and turns maneuvers into Instructions
 * carrying lane data.
 */
package com.dratara.nav.data.remote

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.dratara.nav.model.Instruction
import com.dratara.nav.model.Lane
import com.dratara.nav.model.Route
import com.dratara.nav.util.Endpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow

/**
 * The constructor url becomes the single entry in servers, so the loop in getRoute makes one
 * attempt per call.
 */
class ValhallaClient(url: String = Endpoint.VALHALLA.defaultUrl) {
    private val client = OkHttpClient.Builder().build()
    private val jsonMediaType = "application/json".toMediaType()
    /**
     * A straight-line limit in kilometres, enforced only for requests without waypoints.
     */
    private val maxRouteDistanceKm = 1500.0
    private val servers = listOf(
        url
    )

    /**
     * Great-circle distance on a sphere of radius 6371 km. For one degree of latitude at the same
     * longitude, dLat is 0.01745 rad, a is about 7.6e-5, c is about 0.01745, and the result is
     * about 111.2 km.
     */
    private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2).pow(2)
        val c = 2 * atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return r * c
    }
    /**
     * Returns null both when the key is absent and when its value is not an array, so callers can
     * chain with ?. instead of risking a cast error.
     */
    private fun JsonObject.safeJsonArray(key: String): JsonArray? {
        val el = this.get(key)
        return if (el is JsonArray) el else null
    }

    /**
     * Runs the blocking HTTP call on the IO dispatcher and reports every problem as a failed
     * Result, never as a thrown exception. On success the list holds the main route first, then
     * the parsed alternates.
     */
    suspend fun getRoute(
        fromLat: Double, fromLng: Double,
        toLat: Double, toLng: Double,
        profile: String = "auto",
        avoidTolls: Boolean = false,
        avoidFerries: Boolean = false,
        avoidMotorways: Boolean = false,
        alternatives: Int = 2,
        waypoints: List<Pair<Double, Double>> = emptyList()
    ): Result<List<Route>> = withContext(Dispatchers.IO) {
        try {
            val distance = haversineKm(fromLat, fromLng, toLat, toLng)
            // Any distance is accepted once at least one waypoint is given.
            if (distance > maxRouteDistanceKm && waypoints.isEmpty()) {
                return@withContext Result.failure(
                        Exception("Start and destination are too far apart ($distance km). Zoom in and tap closer points.")
                    )
            }

            // Interleave start, waypoints (in order), end
            val allLocs = mutableListOf<Map<String, Any>>()
            allLocs.add(mapOf("lat" to fromLat, "lon" to fromLng))
            waypoints.forEach { (lat, lng) ->
                allLocs.add(mapOf("lat" to lat, "lon" to lng))
            }
            allLocs.add(mapOf("lat" to toLat, "lon" to toLng))
            
            val costingOptions = mutableMapOf<String, Any>()
                // These large costs steer the router away from tolls and ferries through the
                // profile's costing options.
                if (avoidTolls) costingOptions["toll_booth_cost"] = 100000
                if (avoidFerries) costingOptions["ferry_cost"] = 100000
                if (avoidMotorways) {
                    costingOptions["motorway_penalty"] = 600
                }
            
            // costing_options is keyed by the profile name so the options reach the chosen costing
            // model. Units "km" make every length in the reply kilometres, which parseManeuvers
            // converts to metres.
            val requestBody = mapOf(
                "locations" to allLocs,
                "costing" to profile,
                "costing_options" to mapOf(profile to costingOptions),
                "directions_options" to mapOf("units" to "km"),
                "shape_format" to "geojson",
                "alternatives" to alternatives
            )

            val json = Gson().toJson(requestBody)
            Log.e("ValhallaClient", "Request JSON: $json")

            var response: Response? = null
            var lastError: String? = null

            // A successful response breaks out still open so its body can be read below. A failed
            // one is closed before the next server is tried.
            for (server in servers) {
                try {
                    val req = Request.Builder()
                        .url(server)
                        .post(json.toRequestBody(jsonMediaType))
                        .build()
                    response = client.newCall(req).execute()
                    if (response.isSuccessful) break
                    lastError = "HTTP ${response.code}"
                    response.close()
                    Log.e("ValhallaClient", "Server $server failed: $lastError")
                } catch (e: Exception) {
                    lastError = e.message
                    Log.e("ValhallaClient", "Server $server error: $lastError")
                }
            }

            // This also covers a response that was kept from an earlier failed attempt, because
            // isSuccessful is false for it.
            if (response == null || !response.isSuccessful)
                return@withContext Result.failure(Exception(lastError ?: "All route servers unreachable"))

            // OkHttp's string() reads the whole body and closes it, so the body can be read only
            // once.
            val responseBody = response.body?.string()
            Log.e("ValhallaClient", "Response: ${responseBody?.take(500)}")

            if (responseBody == null)
                return@withContext Result.failure(Exception("Empty response from route server"))

            val responseJson = Gson().fromJson(responseBody, JsonObject::class.java)
            val trip = responseJson.get("trip") as? JsonObject
                ?: return@withContext Result.failure(Exception("No route"))

            val routes = mutableListOf<Route>()

            // Primary route
            parseTrip(profile, trip)?.let { routes.add(it) }

            // Alternate route(s) - Valhalla puts them in "alternatives" top-level array
            val alternatesArray = responseJson.safeJsonArray("alternatives")
            // Entries that are not objects, lack a "trip" object or yield no legs are skipped
            // without failing the request.
            alternatesArray?.forEach { alt ->
                val altTrip = (alt as? JsonObject)?.get("trip") as? JsonObject ?: return@forEach
                routes.add(parseTrip(profile, altTrip) ?: return@forEach)
            }

            if (routes.isEmpty()) return@withContext Result.failure(Exception("No route"))
            Result.success(routes)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The input points are [lon, lat] and the output is [lat, lon]; for example, [13.4, 52.5]
     * becomes [52.5, 13.4]. Entries that are not arrays are dropped.
     */
    private fun parseShape(shapeJson: JsonArray): List<List<Double>> =
        shapeJson.mapNotNull { point ->
            val p = point as? JsonArray ?: return@mapNotNull null
            listOf(p[1].asDouble, p[0].asDouble) // lon, lat → lat, lon
        }

    /**
     * Collects the lanes from every lane-guidance group into one flat list. It accepts either of
     * two key names for a group's lanes. Returns null rather than an empty list when there is
     * nothing to show.
     */
    private fun parseLaneGuidance(laneGuidanceArray: JsonArray?): List<Lane>? {
        if (laneGuidanceArray == null || laneGuidanceArray.size() == 0) return null
        val lanes = mutableListOf<Lane>()
        for (lg in laneGuidanceArray) {
            val obj = lg as? JsonObject ?: continue
            val lgLanes = obj.safeJsonArray("lane_guidance_lanes") ?: obj.safeJsonArray("lanes")
            if (lgLanes != null) {
                for (l in lgLanes) {
                    val laneObj = l as? JsonObject ?: continue
                    // A lane without a "lane" index is skipped. "active" defaults to false, and
                    // blank direction strings are removed.
                    val index = laneObj.get("lane")?.asInt ?: continue
                    val active = laneObj.get("active")?.asBoolean ?: false
                    val dirArray = laneObj.safeJsonArray("directions")
                    val directions = dirArray?.map { it.asString }?.filter { it.isNotBlank() } ?: emptyList()
                    lanes.add(Lane(index, active, directions))
                }
            }
        }
        return if (lanes.isEmpty()) null else lanes
    }

    private fun parseManeuvers(maneuvers: JsonArray?): List<Instruction> {
        if (maneuvers == null) return emptyList()
        // A maneuver that throws while being parsed, such as one that is not an object, is dropped
        // and the others are kept.
        return maneuvers.mapNotNull { m ->
            try {
                val mObj = m.asJsonObject

                val streetArray = mObj.safeJsonArray("street_names")
                // Only the first street name is used; an empty string stands for no name.
                val streetName = streetArray?.takeIf { it.size() > 0 }?.get(0)?.asString ?: ""

                val laneGuidanceArray = mObj.safeJsonArray("lane_guidance")
                val lanes = parseLaneGuidance(laneGuidanceArray)

                // "length" is in the requested units (km); Instruction.distance is in metres.
                Instruction(
                    distance       = (mObj.get("length")?.asDouble ?: 0.0) * 1000,
                    duration       = mObj.get("time")?.asDouble ?: 0.0,
                    instruction    = mObj.get("instruction")?.asString ?: "",
                    turnAngle      = mObj.get("turn_angle")?.asFloat ?: 0f,
                    streetName     = streetName,
                    lanes          = lanes
                )
            } catch (e: Exception) { null }
        }
    }

    /**
     * Decodes a polyline with six decimal places of precision. Each character minus 63 gives a
     * 5-bit chunk, and a value of 0x20 or more means another chunk follows. Latitude and longitude
     * deltas alternate and are added to running totals. For example, a single 'A' gives 2, then a
     * delta of 1, which is 0.000001 degrees.
     */
    private fun decodePolyline6(encoded: String): List<List<Double>> {
        val points = ArrayList<List<Double>>()
        var index = 0
        var lat = 0
        var lng = 0
        val factor = 1e6

        while (index < encoded.length) {
            var shift = 0
            var result = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit of the zigzag value holds the sign: result 3 decodes to -2, result 4 to
            // 2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // Points come out as [lat, lon], the same order parseShape returns.
            points.add(listOf(lat / factor, lng / factor))
        }
        return points
    }

    // A trip through waypoints has one leg per pair of consecutive locations: the route is all of
    // them in order. Null when the trip has no legs.
    private fun parseTrip(profile: String, trip: JsonObject): Route? =
        trip.safeJsonArray("legs")?.mapNotNull { it as? JsonObject }?.map { parseRoute(profile, it) }?.reduceOrNull { a, b ->
            Route(a.distance + b.distance, a.duration + b.duration, a.polyline + b.polyline, a.instructions + b.instructions, profile)
        }

    /**
     * Parses one leg. Its distance comes from the leg summary in kilometres, unlike
     * Instruction.distance, which is in metres. A missing summary yields zero distance and
     * duration.
     */
    private fun parseRoute(profile: String, leg: JsonObject): Route {
        val summary = leg.get("summary") as? JsonObject
        val distance = summary?.get("length")?.asDouble ?: 0.0
        val duration = summary?.get("time")?.asDouble ?: 0.0

        // Shape can be a JSON array, a GeoJSON object, or an encoded string
        val shapeElem = leg.get("shape")
        // Any other kind of shape value gives an empty polyline.
        val polyline: List<List<Double>> = when {
            shapeElem is JsonArray -> parseShape(shapeElem)
            shapeElem is JsonObject -> {
                // getAsJsonArray throws if "coordinates" holds something other than an array, and
                // getRoute turns that into a failed Result.
                shapeElem.getAsJsonArray("coordinates")?.let { coords ->
                    parseShape(coords)
                } ?: emptyList()
            }
            shapeElem is JsonPrimitive ->
                decodePolyline6(shapeElem.asString)
            else -> emptyList()
        }

        // A leg without maneuvers gets an empty instruction list, not null.
        val maneuvers = leg.safeJsonArray("maneuvers")
        val instructions = parseManeuvers(maneuvers)

        return Route(distance, duration, polyline, instructions, profile)
    }
}
