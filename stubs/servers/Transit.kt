// Stand-in for Transitous' GET api/v6/plan (TransitClient) and for a GTFS feed host (GtfsImporter),
// both from the GTFS files in stubs/data/gtfs.
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okio.Buffer

/**
 * Direct itineraries (no transfers): walk from fromPlace to its nearest stop, ride a trip that
 * serves that stop before the stop nearest toPlace, walk on to toPlace.
 */
class Transit {
    private val files = listOf("agency", "stops", "routes", "trips", "stop_times", "calendar")

    private fun csv(name: String): List<Map<String, String>> {
        val lines = readData("gtfs/$name.txt").lines().filter { it.isNotBlank() }
        val header = lines[0].split(",")
        // Each line is split at every comma, with no handling of the quoted fields that GTFS CSV
        // allows, so a quoted value holding a comma would shift every column after it.
        return lines.drop(1).map { header.zip(it.split(",")).toMap() }
    }

    private val stops = csv("stops")
    private val routes = csv("routes").associateBy { it["route_id"] }
    private val trips = csv("trips").associateBy { it["trip_id"] }
    private val agencies = csv("agency").associateBy { it["agency_id"] }
    private val calendar = csv("calendar")
    private val stopTimes = csv("stop_times").groupBy { it["trip_id"] }.mapValues { (_, v) -> v.sortedBy { it["stop_sequence"]!!.toInt() } }
    private val zone = ZoneId.of(agencies.values.first()["agency_timezone"])
    private val walkSpeed = 1.2
    private val modes = mapOf("0" to "TRAM", "1" to "SUBWAY", "2" to "RAIL", "3" to "BUS", "4" to "FERRY")

    /** The feed as a zip of its txt files. */
    fun feedZip(): Buffer = Buffer().also { buffer ->
        ZipOutputStream(buffer.outputStream()).use { zip ->
            for (name in files) { zip.putNextEntry(ZipEntry("$name.txt")); zip.write(readData("gtfs/$name.txt").toByteArray()); zip.closeEntry() }
        }
    }

    private fun place(s: String) = s.split(",").let { P(it[0].toDouble(), it[1].toDouble()) }
    private fun at(stop: Map<String, String>) = P(stop["stop_lat"]!!.toDouble(), stop["stop_lon"]!!.toDouble())

    /**
     * Service days come only from calendar.txt; calendar_dates.txt exceptions, which GTFS defines
     * and Transitous applies, are never read.
     */
    private fun runs(serviceId: String, day: LocalDate): Boolean {
        val date = day.format(DateTimeFormatter.BASIC_ISO_DATE)
        return calendar.any { it["service_id"] == serviceId && date >= it["start_date"]!! && date <= it["end_date"]!! && it[day.dayOfWeek.name.lowercase()] == "1" }
    }

    /** A GTFS time ("25:10:00" allowed) on a service day, as an instant. */
    private fun instant(day: LocalDate, time: String): Instant =
        time.split(":").map { it.toLong() }.let { (h, m, s) -> day.atStartOfDay(zone).toInstant().plusSeconds(h * 3600 + m * 60 + s) }

    private fun leg(mode: String, fromName: String, from: P, toName: String, to: P, start: Instant, end: Instant, path: List<P>) = mapOf(
        "mode" to mode,
        "from" to mapOf("name" to fromName, "lat" to from.lat, "lon" to from.lng),
        "to" to mapOf("name" to toName, "lat" to to.lat, "lon" to to.lng),
        "startTime" to start.toString(), "endTime" to end.toString(),
        "duration" to end.epochSecond - start.epochSecond,
        "distance" to Math.round(path.zipWithNext(::dist).sum() * 10) / 10.0,
        "legGeometry" to mapOf("points" to polyline6(path), "precision" to 6)
    )

    private data class Ride(val departure: Instant, val arrival: Instant, val tripId: String, val passed: List<Map<String, String>>)

    fun plan(fromPlace: String, toPlace: String, time: String, count: Int): Map<String, Any> {
        val from = place(fromPlace); val to = place(toPlace)
        val start = Instant.parse(time)
        // Only the single stop nearest each place, by straight-line distance, is ever tried, and
        // the walks are straight lines at a fixed 1.2 m/s, whereas Transitous weighs several
        // nearby stops and routes walks over the street network.
        val board = stops.minBy { dist(from, at(it)) }
        val alight = stops.minBy { dist(to, at(it)) }
        val walkIn = (dist(from, at(board)) / walkSpeed).toLong()
        val walkOut = (dist(to, at(alight)) / walkSpeed).toLong()
        val today = start.atZone(zone).toLocalDate()
        // Trips on the service days around the request's date, so that after-midnight times and
        // the next morning count too
        val rides = mutableListOf<Ride>()
        for (day in listOf(today.minusDays(1), today, today.plusDays(1))) for ((tripId, times) in stopTimes) {
            if (!runs(trips.getValue(tripId)["service_id"]!!, day)) continue
            val i = times.indexOfFirst { it["stop_id"] == board["stop_id"] }
            val j = times.indexOfLast { it["stop_id"] == alight["stop_id"] }
            if (i < 0 || j <= i) continue
            val departure = instant(day, times[i]["departure_time"]!!)
            if (departure.minusSeconds(walkIn) >= start) rides += Ride(departure, instant(day, times[j]["arrival_time"]!!), tripId!!, times.subList(i, j + 1))
        }
        val itineraries = rides.sortedBy { it.departure }.take(count).map { (departure, arrival, tripId, passed) ->
            val trip = trips.getValue(tripId)
            val route = routes.getValue(trip["route_id"])
            val stopAt = passed.map { st -> stops.first { it["stop_id"] == st["stop_id"] } }
            val legs = listOf(
                leg("WALK", "Start", from, board["stop_name"]!!, at(board), departure.minusSeconds(walkIn), departure, listOf(from, at(board))),
                leg(modes[route["route_type"]] ?: "TRANSIT", board["stop_name"]!!, at(board), alight["stop_name"]!!, at(alight),
                    departure, arrival, stopAt.map(::at)) + mapOf(
                    "routeShortName" to route["route_short_name"], "routeLongName" to route["route_long_name"],
                    "headsign" to trip["trip_headsign"], "agencyName" to agencies[route["agency_id"]]?.get("agency_name"),
                    "routeColor" to route["route_color"]
                ),
                leg("WALK", alight["stop_name"]!!, at(alight), "Destination", to, arrival, arrival.plusSeconds(walkOut), listOf(at(alight), to))
            )
            mapOf(
                "duration" to walkIn + (arrival.epochSecond - departure.epochSecond) + walkOut,
                "startTime" to departure.minusSeconds(walkIn).toString(), "endTime" to arrival.plusSeconds(walkOut).toString(),
                "transfers" to 0, "legs" to legs
            )
        }
        return mapOf("itineraries" to itineraries)
    }
}
