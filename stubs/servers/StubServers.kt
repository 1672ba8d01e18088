// Stand-in for every outside service the app calls, on one MockWebServer at 127.0.0.1 whose
// dispatcher routes by path prefix: Overpass (Osm.kt), Valhalla (Routing.kt), Transitous and the
// GTFS feed host (Transit.kt), OpenVan (OpenVan.kt), Nominatim (Geocoder.kt), OpenFreeMap
// (Tiles.kt) and the relay (Relay.kt). Their data comes from stubs/data on the test classpath.
package stubs

import android.content.Context
import com.dratara.nav.util.Endpoint
import com.dratara.nav.util.EndpointStore
import com.google.gson.Gson
import java.net.InetAddress
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * All stand-in servers on one port (0 = any free one); close() stops them.
 */
class StubServers(port: Int = 0) : java.io.Closeable {
    private val osm = Osm(readData("osm.json"))
    private val routing = Routing(osm)
    private val overpass = Overpass(osm)
    private val geocoder = Geocoder(osm)
    private val transit = Transit()
    private val server = MockWebServer()

    /** What the relay keeps, for tests to look at. */
    val relay = Relay(routing)

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try { answer(request) } catch (e: Exception) { MockResponse().setResponseCode(500).setBody(e.toString()) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    val baseUrl = "http://127.0.0.1:${server.port}/"
    val gtfsFeedUrl = "${baseUrl}gtfs/feed.zip"

    /** The URL each Endpoint setting needs to reach its stand-in. */
    fun url(endpoint: Endpoint): String = when (endpoint) {
        Endpoint.OVERPASS -> "${baseUrl}overpass/"
        Endpoint.VALHALLA -> "${baseUrl}valhalla/route"
        Endpoint.TRANSIT -> "${baseUrl}transit/api/v6/plan"
        Endpoint.OPENVAN -> "${baseUrl}openvan/"
        Endpoint.NOMINATIM -> "${baseUrl}nominatim/"
        Endpoint.TILES -> "${baseUrl}tiles/"
        Endpoint.RELAY -> "ws://127.0.0.1:${server.port}/relay"
    }

    /** Writes every endpoint setting of the app so that it talks to these servers. */
    fun pointAppAt(context: Context) {
        val store = EndpointStore(context)
        Endpoint.entries.forEach { store.set(it, url(it)) }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val q = { name: String -> url.queryParameter(name) }
        val tile = Regex("/tiles/tiles/liberty/(\\d+)/(\\d+)/(\\d+)\\.pbf").matchEntire(path)
        return when {
            // The query is read only from the query string; Overpass also takes it as a POST form
            // body.
            path == "/overpass/interpreter" -> json(overpass.run(q("data")!!))
            path == "/valhalla/route" -> routing.valhalla(request.body.readUtf8()).let { (code, body) -> json(body).setResponseCode(code) }
            path == "/transit/api/v6/plan" ->
                json(transit.plan(q("fromPlace")!!, q("toPlace")!!, q("time")!!, q("numItineraries")?.toInt() ?: 5))
            path == "/openvan/api/fuel/prices" -> json(OpenVan.prices())
            path == "/nominatim/search" -> json(geocoder.search(q("q")!!, q("limit")?.toInt() ?: 10))
            path == "/nominatim/reverse" -> json(geocoder.reverse(q("lat")!!.toDouble(), q("lon")!!.toDouble()))
            tile != null -> MockResponse().setHeader("Content-Type", "application/x-protobuf")
                .setBody(Tiles.tile(tile.groupValues.drop(1).map { it.toInt() }))
            path == "/tiles/styles/liberty" -> json(Tiles.style("${url(Endpoint.TILES)}tiles/liberty/{z}/{x}/{y}.pbf"))
            path == "/gtfs/feed.zip" -> MockResponse().setHeader("Content-Type", "application/zip").setBody(transit.feedZip())
            path == "/relay" -> MockResponse().withWebSocketUpgrade(relay.listener())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    override fun close() = server.shutdown()
}

/**
 * Starts the stand-ins on port args[0] (default 8089), prints each endpoint URL and blocks.
 */
fun main(args: Array<String>) {
    val servers = StubServers(args.getOrNull(0)?.toInt() ?: 8089)
    Endpoint.entries.forEach { println("${it.name}: ${servers.url(it)}") }
    println("GTFS feed: ${servers.gtfsFeedUrl}")
    Thread.currentThread().join()
}

internal val gson = Gson()

internal fun readData(name: String): String =
    StubServers::class.java.getResourceAsStream("/stubs-data/$name")!!.bufferedReader().use { it.readText() }

/** A point, in degrees. */
data class P(val lat: Double, val lng: Double)

/** Great-circle distance in metres. */
internal fun dist(a: P, b: P): Double {
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * 6371000.0 * atan2(sqrt(h), sqrt(1 - h))
}

/** Distance in metres from p to the segment a-b (flat projection, good for short segments). */
internal fun segDist(p: P, a: P, b: P): Double {
    val k = cos(Math.toRadians(p.lat))
    val ax = (a.lng - p.lng) * k; val ay = a.lat - p.lat
    val dx = (b.lng - a.lng) * k; val dy = b.lat - a.lat
    val len2 = dx * dx + dy * dy
    val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
    return hypot(ax + t * dx, ay + t * dy) * 111195.0
}

/** Initial bearing from a to b, degrees clockwise from north (0..360). */
internal fun bearing(a: P, b: P): Double {
    val la = Math.toRadians(a.lat); val lb = Math.toRadians(b.lat); val dl = Math.toRadians(b.lng - a.lng)
    val deg = Math.toDegrees(atan2(sin(dl) * cos(lb), cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dl)))
    return (deg + 360) % 360
}

/** Encoded polyline at precision 6 (lat, lng pairs as zigzag deltas in 5-bit chunks). */
internal fun polyline6(points: List<P>): String = buildString {
    var prevLat = 0L; var prevLng = 0L
    for (p in points) {
        val lat = Math.round(p.lat * 1e6); val lng = Math.round(p.lng * 1e6)
        for (delta in longArrayOf(lat - prevLat, lng - prevLng)) {
            var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (v >= 0x20) { append(((0x20L or (v and 0x1f)) + 63).toInt().toChar()); v = v shr 5 }
            append((v + 63).toInt().toChar())
        }
        prevLat = lat; prevLng = lng
    }
}
