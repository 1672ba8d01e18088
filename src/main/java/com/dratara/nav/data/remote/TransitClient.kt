/*
 * Plans public transport trips by sending a GET with query-string parameters through OkHttp and
 * turning the JSON reply into itinerary and leg models. getTransitRoutes builds the URL and runs
 * the blocking call on the IO dispatcher. It passes each itinerary object to parseItinerary, which
 * passes each leg to parseLeg, and parseLeg decodes the leg's encoded geometry with
 * decodePolyline. Missing JSON fields fall back to zero or empty values, while HTTP, body and
 * parse errors come back as a failed Result.
 */
package com.dratara.nav.data.remote

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.TransitLeg
import com.dratara.nav.util.Endpoint
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Transit route planning via Transitous.
 * GET https://api.transitous.org/api/v6/plan
 * Params are query-string parameters:
 *   fromPlace=lat,lng&toPlace=lat,lng&time=ISO8601&numItineraries=3
 *   &directModes=WALK&preTransitModes=WALK&postTransitModes=WALK
 *   &transitModes=TRANSIT&detailedLegs=true&language=en
 */
class TransitClient(private val baseUrl: String = Endpoint.TRANSIT.defaultUrl) {
    /**
     * Built once per instance and reused for every call, so OkHttp's connection pool is shared
     * between requests.
     */
    private val client = OkHttpClient.Builder().build()

    suspend fun getTransitRoutes(
        fromLat: Double, fromLng: Double,
        toLat: Double, toLng: Double
    ): Result<List<TransitItinerary>> = withContext(Dispatchers.IO) {
        try {
            // The departure time is the current moment, formatted as a UTC ISO-8601 instant ending
            // in Z.
            val timeStr = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
            // Coordinates are appended as Double.toString output without URL encoding, and three
            // itineraries are requested.
            val url = buildString {
                append(baseUrl)
                append("?fromPlace=$fromLat,$fromLng")
                append("&toPlace=$toLat,$toLng")
                append("&time=$timeStr")
                append("&numItineraries=3")
                append("&directModes=WALK")
                append("&preTransitModes=WALK")
                append("&postTransitModes=WALK")
                append("&transitModes=TRANSIT")
                append("&detailedLegs=true")
                append("&language=en")
            }

            val req = Request.Builder().url(url).build()
            Log.e("TransitClient", "Request: $url")
            // execute blocks the calling thread, which is why the whole function runs inside
            // withContext(Dispatchers.IO).
            val resp = client.newCall(req).execute()
            // Non-2xx responses close the response before returning, so the connection is
            // released.
            if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(Exception("Transit API error: HTTP ${resp.code}")) }

            // string() reads the body fully and closes it. A null body becomes a failure instead
            // of an exception.
            val body = resp.body?.string() ?: return@withContext Result.failure(Exception("Empty transit response"))
            Log.e("TransitClient", "Response: ${body.take(1000)}")
            val json = Gson().fromJson(body, JsonObject::class.java)
            // A missing itineraries array yields an empty list, so the call still succeeds, with
            // no routes.
            val itineraries = json.getAsJsonArray("itineraries")?.map { it.asJsonObject } ?: emptyList()

            Result.success(itineraries.map { parseItinerary(it) })
        } catch (e: Exception) {
            Log.e("TransitClient", "Error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Absent scalar fields become 0 or an empty string, and each element of legs is parsed by
     * parseLeg in order.
     */
    private fun parseItinerary(obj: JsonObject): TransitItinerary {
        return TransitItinerary(
            duration = obj.get("duration")?.asLong ?: 0,
            startTime = obj.get("startTime")?.asString ?: "",
            endTime = obj.get("endTime")?.asString ?: "",
            transfers = obj.get("transfers")?.asInt ?: 0,
            legs = obj.getAsJsonArray("legs")?.map { parseLeg(it.asJsonObject) } ?: emptyList()
        )
    }

    private fun parseLeg(obj: JsonObject): TransitLeg {
        val from = obj.getAsJsonObject("from")
        val to = obj.getAsJsonObject("to")
        val geometry = obj.getAsJsonObject("legGeometry")
        // Without legGeometry the leg gets no polyline, and an absent points string decodes to
        // empty. Precision defaults to 6 decimal digits.
        val polyline = if (geometry != null) {
            val points = geometry.get("points")?.asString ?: ""
            val precision = geometry.get("precision")?.asInt ?: 6
            decodePolyline(points, precision)
        } else emptyList()

        // When from or to is absent, that stop's name becomes empty and its coordinates 0.0.
        return TransitLeg(
            mode = obj.get("mode")?.asString ?: "",
            duration = obj.get("duration")?.asLong ?: 0,
            distance = obj.get("distance")?.asDouble ?: 0.0,
            startTime = obj.get("startTime")?.asString ?: "",
            endTime = obj.get("endTime")?.asString ?: "",
            fromName = from?.get("name")?.asString ?: "",
            fromLat = from?.get("lat")?.asDouble ?: 0.0,
            fromLon = from?.get("lon")?.asDouble ?: 0.0,
            toName = to?.get("name")?.asString ?: "",
            toLat = to?.get("lat")?.asDouble ?: 0.0,
            toLon = to?.get("lon")?.asDouble ?: 0.0,
            routeShortName = obj.get("routeShortName")?.asString ?: "",
            routeLongName = obj.get("routeLongName")?.asString ?: "",
            headsign = obj.get("headsign")?.asString ?: "",
            agencyName = obj.get("agencyName")?.asString ?: "",
            routeColor = obj.get("routeColor")?.asString ?: "",
            polyline = polyline
        )
    }

    /**
     * Decodes the encoded-polyline format. Each value is a zigzag-encoded delta split into 5-bit
     * chunks, low chunk first, each stored as a character offset by 63, with bit 0x20 marking that
     * more chunks follow.
     */
    private fun decodePolyline(encoded: String, precision: Int = 6): List<List<Double>> {
        if (encoded.isEmpty()) return emptyList()
        // With precision 6 the factor is 1e6, so an accumulated integer of 52520000 becomes 52.52
        // degrees.
        val factor = 10.0.pow(precision)
        var index = 0; var lat = 0; var lng = 0
        val result = mutableListOf<List<Double>>()
        while (index < encoded.length) {
            var b: Int; var shift = 0; var value = 0
            // The 5-bit chunks are OR-ed into value at increasing shifts until a chunk below 0x20
            // ends the number.
            do { b = encoded[index++].code - 63; value = value or ((b and 0x1F) shl shift); shift += 5 } while (b >= 0x20)
            // Odd values are negative. For example, 'A' (65-63=2) gives value 2 and a delta of 1,
            // while '@' (64-63=1) gives value 1, which is odd, so the delta is (0).inv() = -1.
            val dlat = if (value and 1 != 0) (value shr 1).inv() else value shr 1
            // Deltas accumulate, so each point is relative to the previous one and the first point
            // to zero.
            lat += dlat
            shift = 0; value = 0
            // Longitude uses the same decode. If the string ends right after a latitude, indexing
            // throws, and getTransitRoutes reports that as a failure.
            do { b = encoded[index++].code - 63; value = value or ((b and 0x1F) shl shift); shift += 5 } while (b >= 0x20)
            val dlng = if (value and 1 != 0) (value shr 1).inv() else value shr 1
            lng += dlng
            // Each point is stored as a two-element list of latitude then longitude in degrees.
            result.add(listOf(lat / factor, lng / factor))
        }
        return result
    }
}
