package com.dratara.nav.data.remote

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dratara.nav.model.Place
import com.dratara.nav.util.Endpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Nominatim geocoding: the address of a tapped point and place search for the search fields.
 */
class NominatimClient(private val baseUrl: String = Endpoint.NOMINATIM.defaultUrl) {
    /**
     * One OkHttpClient per NominatimClient, with OkHttp's default timeouts.
     */
    private val client = OkHttpClient.Builder().build()

    /**
     * GETs <baseUrl><path>?format=jsonv2 with the given parameters; a non-2xx reply throws.
     */
    private fun get(path: String, vararg params: Pair<String, String>): String {
        // The path is appended directly, so baseUrl must end in a slash. toHttpUrl throws if the
        // result is not an http or https URL.
        val url = "$baseUrl$path".toHttpUrl().newBuilder().addQueryParameter("format", "jsonv2")
        // addQueryParameter percent-encodes each value, so a query with spaces or commas is sent
        // as typed.
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        // Nominatim's usage policy asks for a User-Agent that names the application.
        val req = Request.Builder().url(url.build()).header("User-Agent", "com.dratara.nav").build()
        // use closes the response on every path, including the throws below.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("Nominatim error: HTTP ${resp.code}")
            return resp.body?.string() ?: throw Exception("Empty Nominatim response")
        }
    }

    /**
     * The display name of the address at the point; a reply with an "error" member is a failure.
     */
    suspend fun reverse(lat: Double, lng: Double): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Kotlin's Double formatting ignores the locale, so coordinates always use a dot as
            // the decimal sign.
            val json = Gson().fromJson(get("reverse", "lat" to "$lat", "lon" to "$lng"), JsonObject::class.java)
            // A 2xx reply can still carry an error member, so the HTTP status alone does not prove
            // success.
            json.get("error")?.let { return@withContext Result.failure(Exception(it.asString)) }
            // A missing display_name throws inside the try and becomes a failure.
            Result.success(json.get("display_name").asString)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Up to ten places matching the query; a place without a name takes the first part of its
     * display name. Throws on failure.
     */
    suspend fun autocomplete(query: String): List<Place> = withContext(Dispatchers.IO) {
        // Unlike reverse, failures are not wrapped: HTTP, parse and missing place_id, lat or lon
        // errors reach the caller. An empty array gives an empty list.
        Gson().fromJson(get("search", "limit" to "10", "q" to query), JsonArray::class.java).map { el ->
            val obj = el.asJsonObject
            val displayName = obj.get("display_name")?.asString ?: ""
            // Example: a blank name with display name "Main Station, 1 Rail St, Springfield" gives
            // the name "Main Station". The id is what bookmarks and recent searches key on.
            Place(
                id = "nominatim_${obj.get("place_id").asString}",
                name = obj.get("name")?.asString?.takeIf { it.isNotBlank() } ?: displayName.split(",").first().trim(),
                address = displayName,
                lat = obj.get("lat").asDouble,
                lng = obj.get("lon").asDouble,
                category = obj.get("type")?.asString ?: ""
            )
        }
    }
}
