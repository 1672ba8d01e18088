package com.dratara.nav.util

import android.content.Context

/**
 * The outside services the app talks to, each with the public base URL it uses by default.
 */
enum class Endpoint(val key: String, val defaultUrl: String) {
    /**
     * The key strings are the preference names; renaming one strands its stored URL and falls back
     * to the default.
     */
    OVERPASS("overpass", "https://overpass-api.de/api/"),
    VALHALLA("valhalla", "https://valhalla1.openstreetmap.de/route"),
    TRANSIT("transit", "https://api.transitous.org/api/v6/plan"),
    OPENVAN("openvan", "https://openvan.camp/"),
    NOMINATIM("nominatim", "https://nominatim.openstreetmap.org/"),
    TILES("tiles", "https://tiles.openfreemap.org/"),
    RELAY("relay", "wss://server.example/ws"),
}

/**
 * Base URLs of the outside services, kept in the private "endpoints" preferences file, one key
 * per Endpoint; a key never written reads as the endpoint's default URL.
 */
class EndpointStore(context: Context) {
    private val prefs = context.getSharedPreferences("endpoints", Context.MODE_PRIVATE)

    fun get(endpoint: Endpoint): String = prefs.getString(endpoint.key, null) ?: endpoint.defaultUrl

    fun set(endpoint: Endpoint, url: String) {
        // apply() writes to disk in the background, but get sees the new value at once.
        prefs.edit().putString(endpoint.key, url).apply()
    }
}
