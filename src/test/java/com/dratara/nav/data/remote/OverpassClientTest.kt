/*
 * Checks OverpassClient against a local server that answers with canned Overpass JSON. Each call's
 * query text is read back from the data parameter of its request to /api/interpreter, and the
 * parsed elements are compared with the expected models. The tests cover gas stations, POIs, EV
 * chargers, speed cameras, speed limits with unit conversion, restriction zone polygons and types,
 * transit stops and hazards, and the failure of every call on an HTTP error or an unparsable body.
 */
package com.dratara.nav.data.remote

import com.dratara.nav.model.RestrictionType
import com.dratara.nav.model.TransitStopType
import com.dratara.nav.model.WarningType
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OverpassClientTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val client = OverpassClient("http://127.0.0.1:${server.port}/api/")

    @After fun stop() = server.shutdown()

    /**
     * Wraps the given element objects in an {"elements":[...]} body and queues it; with no
     * arguments the element list is empty.
     */
    private fun reply(vararg elements: String) = server.enqueue(MockResponse().setBody("""{"elements":[${elements.joinToString(",")}]}"""))
    /**
     * Takes the next recorded request, checks its path and returns the decoded Overpass query, so
     * each call needs its own query() to keep requests and replies paired.
     */
    private fun query() = server.takeRequest().requestUrl!!.run { assertEquals("/api/interpreter", encodedPath); queryParameter("data")!! }

    @Test
    fun placeQueriesMapTheirNodes() = runBlocking {
        reply("""{"id":1,"lat":37.9,"lon":23.7,"tags":{"name":"Fuel A"}}""", """{"id":2,"lat":38.0,"lon":23.8}""")
        val fuel = client.getGasStations(37.9, 23.7).getOrThrow()
        assertTrue(query().contains("""node["amenity"="fuel"](around:5000,37.9,23.7)"""))
        // A station without a name tag gets "Unnamed station", and ids are the element ids as
        // text.
        assertEquals(listOf("1" to "Fuel A", "2" to "Unnamed station"), fuel.map { it.id to it.stationName })
        // one element without coordinates fails the whole gas station call
        reply("""{"id":3,"tags":{}}""")
        assertTrue(client.getGasStations(37.9, 23.7).isFailure)
        query()

        reply("""{"id":5,"tags":{"amenity":"parking"}}""")
        // getPOIs returns the raw JSON objects, so this element needs no coordinates. Several
        // types are joined into one regex match with a 3000 m radius.
        assertEquals(5, client.getPOIs(37.9, 23.7, types = listOf("fuel", "parking")).getOrThrow().single().get("id").asInt)
        assertTrue(query().contains("""node["amenity"~"fuel|parking"](around:3000,37.9,23.7)"""))

        reply("""{"id":7,"lat":37.1,"lon":23.1,"tags":{"operator":"Op"}}""", """{"id":8,"lat":37.2,"lon":23.2}""", """{"id":9,"tags":{}}""")
        // Only element 7 is expected, since 8 has no tags and 9 has no coordinates. It gets an ev_
        // id, a fixed name, and its operator as the address.
        val ev = client.getEVChargingStations(37.9, 23.7).getOrThrow().single()
        assertEquals(listOf("ev_7", "EV Charging Station", "Op", 37.1, 23.1, "ev_charging"), listOf(ev.id, ev.name, ev.address, ev.lat, ev.lng, ev.category))
        assertTrue(query().contains("""node["amenity"="charging_station"](around:10000,37.9,23.7)"""))

        reply("""{"id":4,"lat":37.3,"lon":23.3,"tags":{"source_ref":"Cam 12"}}""", """{"id":6,"lat":37.4,"lon":23.4}""")
        // Only element 4 is expected, named from source_ref with a cam_ id; element 6, which has
        // no tags, is dropped.
        val cam = client.getSpeedCameras(37.9, 23.7).getOrThrow().single()
        assertEquals(listOf("cam_4", "Cam 12", 37.3, 23.3, "speed_camera"), listOf(cam.id, cam.name, cam.lat, cam.lng, cam.category))
        assertTrue(query().contains("""node["highway"="speed_camera"](around:3000,37.9,23.7)"""))
    }

    @Test
    fun speedLimitIsKmhAndConvertsMph() = runBlocking {
        // maxspeed is read as km/h. A value in mph is converted, so 30 mph (30 × 1.609 ≈ 48.3) is
        // expected as 48.
        for ((maxspeed, kmh) in listOf("50" to 50, "30 mph" to 48)) {
            reply("""{"type":"way","tags":{"maxspeed":"$maxspeed"}}""")
            assertEquals(kmh, client.getSpeedLimit(37.9, 23.7).getOrThrow())
        }
        // The lookup asks for ways that have maxspeed within 20 m of the point.
        assertTrue(query().contains("way(around:20,37.9,23.7)[maxspeed];"))
        reply("""{"tags":{"maxspeed":"signals"}}""")
        reply("""{"tags":{"highway":"primary"}}""")
        reply()
        // A non-numeric maxspeed, a reply without maxspeed and an empty element list each give a
        // failure.
        repeat(3) { assertTrue(client.getSpeedLimit(37.9, 23.7).isFailure) }
    }

    @Test
    fun restrictionZonesHavePolygonAndType() = runBlocking {
        // The third point has no lon, and the expected polygon skips it, keeping three of the four
        // points.
        val outer = """{"role":"outer","geometry":[{"lat":1.0,"lon":2.0},{"lat":1.0,"lon":3.0},{"lat":2.0},{"lat":2.0,"lon":3.0}]}"""
        reply(
            """{"type":"relation","id":11,"tags":{"name":"Centre","description":"odd and even plates","electric":"yes"},"members":[$outer,{"role":"inner","geometry":[{"lat":9.0,"lon":9.0}]}]}""",
            """{"type":"relation","id":12,"tags":{"name:en":"LEZ","restriction:vehicle:emission_class":"euro_5","motor_vehicle:conditional":"no @ (Mo-Fr 07:00-20:00)"},"members":[$outer]}""",
            """{"type":"relation","id":13,"tags":{"motor_vehicle:conditional":"destination"},"members":[$outer]}""",
            """{"type":"relation","id":14,"tags":{},"members":[$outer]}""",
            """{"type":"relation","id":15,"tags":{"name":"Small"},"members":[{"role":"outer","geometry":[{"lat":1.0,"lon":2.0}]}]}""",
            """{"type":"way","id":16,"geometry":[]}"""
        )
        // Relation 15 has a single outer point and element 16 is a way, so only relations 11 to 14
        // are expected.
        val zones = client.getRestrictionZones(37.9, 23.7).getOrThrow()
        assertTrue(query().contains("""relation["boundary"="low_emission_zone"](around:50000,37.9,23.7)"""))
        assertEquals(listOf("lez_11", "lez_12", "lez_13", "lez_14"), zones.map { it.id })
        // The expected types follow each relation's tags: an odd and even description, an emission
        // class tag, a destination-only condition, and, with no tags at all, the congestion charge
        // type.
        assertEquals(listOf(RestrictionType.ODD_EVEN, RestrictionType.EMISSION_CLASS, RestrictionType.PERMIT_ONLY, RestrictionType.CONGESTION_CHARGE), zones.map { it.type })
        assertEquals(listOf(listOf(1.0, 2.0), listOf(1.0, 3.0), listOf(2.0, 3.0)), zones[0].polygon)
        // The electric=yes tag is expected as an exemption and the description as the rule
        // summary; for zone 12, name:en gives the name and the conditional text doubles as the
        // summary.
        assertEquals(listOf("Centre", "odd and even plates", listOf("electric")), listOf(zones[0].name, zones[0].ruleSummary, zones[0].exemptions))
        assertEquals(listOf("LEZ", "euro_5", "no @ (Mo-Fr 07:00-20:00)", "no @ (Mo-Fr 07:00-20:00)"),
            listOf(zones[1].name, zones[1].requiredEmissionClass, zones[1].conditional, zones[1].ruleSummary))
        // A zone with no name tags is called "Low Emission Zone".
        assertEquals("Low Emission Zone", zones[3].name)
    }

    @Test
    fun transitStopsAskForEveryStopTypeIncludingBusStops() = runBlocking {
        reply(
            """{"id":1,"lat":37.1,"lon":23.1,"tags":{"highway":"bus_stop","name":"A","routes":"2; 11;;","operator":"Op"}}""",
            """{"id":2,"lat":37.2,"lon":23.2,"tags":{"railway":"station","station":"subway","name":"B"}}""",
            """{"id":3,"lat":37.3,"lon":23.3,"tags":{"railway":"station","name":"C"}}""",
            """{"id":4,"lat":37.4,"lon":23.4,"tags":{"railway":"tram_stop","name":"D"}}""",
            """{"id":5,"lat":37.5,"lon":23.5,"tags":{"amenity":"ferry_terminal","name":"E"}}""",
            """{"id":6,"lat":37.6,"lon":23.6,"tags":{"highway":"bus_stop"}}""",
            """{"id":7,"lat":37.7,"lon":23.7,"tags":{"railway":"subway","name":"F"}}"""
        )
        val stops = client.getTransitStops(37.9, 23.7).getOrThrow()
        val q = query()
        // The query must contain one node clause per TransitStopType, built from its osmTag
        // key=value within 2000 m.
        for (t in TransitStopType.entries) {
            val (k, v) = t.osmTag.split("=")
            assertTrue(q, q.contains("""node["$k"="$v"](around:2000,37.9,23.7);"""))
        }
        // Element 6, a bus stop without a name, is dropped. railway=station is a subway when
        // station=subway and a train station otherwise, and railway=subway also counts as a
        // subway.
        assertEquals(listOf(TransitStopType.BUS_STOP, TransitStopType.SUBWAY, TransitStopType.TRAIN_STATION, TransitStopType.TRAM_STOP, TransitStopType.FERRY, TransitStopType.SUBWAY), stops.map { it.type })
        // The routes tag is split on semicolons, trimmed, and stripped of empty parts, so "2;
        // 11;;" gives 2 and 11.
        assertEquals(listOf("ts_1", "A", 37.1, 23.1, listOf("2", "11"), "Op"), stops[0].run { listOf(id, name, lat, lng, lines, operator) })
    }

    @Test
    fun osmHazardsCarryTypeAndSeverity() = runBlocking {
        reply(
            """{"id":1,"lat":37.1,"lon":23.1,"tags":{"highway":"traffic_signals"}}""",
            """{"id":2,"lat":37.2,"lon":23.2,"tags":{"highway":"crossing","hazard":"children"}}""",
            """{"id":3,"lat":37.3,"lon":23.3,"tags":{"highway":"speed_bump"}}""",
            """{"id":4,"lat":37.4,"lon":23.4,"tags":{"highway":"stop"}}""",
            """{"id":5,"lat":37.5,"lon":23.5,"tags":{"hazard":"rockfall"}}""",
            """{"id":6,"lat":37.6,"lon":23.6}"""
        )
        val warnings = client.getOSMHazards(37.9, 23.7).getOrThrow()
        assertTrue(query().contains("""node["hazard"](around:5000,37.9,23.7)"""))
        // Element 6 has no tags and is dropped; a crossing tagged hazard=children is still a
        // crosswalk.
        assertEquals(listOf(WarningType.TRAFFIC_SIGNAL, WarningType.CROSSWALK, WarningType.TRAFFIC_CALMING, WarningType.STOP_SIGN, WarningType.OSM_HAZARD), warnings.map { it.type })
        // Expected severities: traffic signals 2, crosswalk 1, speed bump 1, stop sign 3, other
        // hazard 2.
        assertEquals(listOf(2, 1, 1, 3, 2), warnings.map { it.severity })
        // A generic hazard's message names its hazard value, as in "Traffic hazard: rockfall".
        assertEquals(listOf("osm_5", 37.5, 23.5, "Traffic hazard: rockfall"), warnings[4].run { listOf(id, lat, lng, message) })
        reply()
        assertEquals(emptyList<Any>(), client.getOSMHazards(37.9, 23.7).getOrThrow())
    }

    @Test
    fun everyQueryFailsOnAnHttpErrorOrBadReply() = runBlocking {
        // Sixteen replies are queued: eight 504s answer the first round of eight calls and eight
        // non-JSON bodies answer the second, so each call meets each fault once.
        repeat(8) { server.enqueue(MockResponse().setResponseCode(504)) }
        repeat(8) { server.enqueue(MockResponse().setBody("not json")) }
        repeat(2) {
            assertTrue(client.getGasStations(1.0, 2.0).isFailure)
            assertTrue(client.getPOIs(1.0, 2.0, types = listOf("fuel")).isFailure)
            assertTrue(client.getSpeedLimit(1.0, 2.0).isFailure)
            assertTrue(client.getEVChargingStations(1.0, 2.0).isFailure)
            assertTrue(client.getRestrictionZones(1.0, 2.0).isFailure)
            assertTrue(client.getSpeedCameras(1.0, 2.0).isFailure)
            assertTrue(client.getTransitStops(1.0, 2.0).isFailure)
            assertTrue(client.getOSMHazards(1.0, 2.0).isFailure)
        }
    }
}
