/*
 * Reads and deletes imported GTFS transit feeds held in the app database, and each public call
 * moves to the IO dispatcher so callers can use it from any coroutine. Nearby-stop search narrows
 * each feed's stops with a degree bounding box and keeps those inside the exact great-circle
 * radius. It then builds a TransitStop whose type, line names and operator come from the routes
 * serving that stop. Departure lookup asks the stop-time DAO for today's service and turns GTFS
 * clock strings into seconds so that departures already past can be dropped.
 */
package com.dratara.nav.util

import com.dratara.nav.data.local.AppDatabase
import com.dratara.nav.data.local.GtfsFeedEntity
import com.dratara.nav.data.local.GtfsRouteEntity
import com.dratara.nav.model.StopDeparture
import com.dratara.nav.model.TransitStop
import com.dratara.nav.model.TransitStopType
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GtfsRepository(private val db: AppDatabase) {
    suspend fun getAllFeeds(): List<GtfsFeedEntity> = withContext(Dispatchers.IO) { db.gtfsFeedDao().getAll() }

    /**
     * Removes the feed row, then its stops, routes, trips, stop times and calendar rows, all
     * matched by the same feedId.
     */
    suspend fun deleteFeed(feedId: String): Unit = withContext(Dispatchers.IO) {
        db.gtfsFeedDao().delete(feedId)
        db.gtfsStopDao().deleteByFeed(feedId)
        db.gtfsRouteDao().deleteByFeed(feedId)
        db.gtfsTripDao().deleteByFeed(feedId)
        db.gtfsStopTimeDao().deleteByFeed(feedId)
        db.gtfsCalendarDao().deleteByFeed(feedId)
    }

    suspend fun findNearbyStops(
        lat: Double, lng: Double, radiusM: Double = 500.0, feedId: String? = null
    ): List<TransitStop> = withContext(Dispatchers.IO) {
        // With a feedId, only that feed is searched, and an unknown id leaves the list empty, so
        // no stops are returned.
        val feeds = if (feedId != null)
            listOfNotNull(db.gtfsFeedDao().getAll().firstOrNull { it.id == feedId })
        else
            db.gtfsFeedDao().getAll()
        if (feeds.isEmpty()) return@withContext emptyList()

        val results = mutableListOf<TransitStop>()
        // Bounding box in degrees used to pre-filter stops before the exact distance check
        val latDelta = (radiusM / 111320.0).coerceAtMost(1.0)
        // Longitude degrees shrink with cos(lat): at 60° latitude, 500 m spans about 500 / 55660 ≈
        // 0.009 degrees.
        val lngDelta = radiusM / (111320.0 * cos(Math.toRadians(lat))).coerceAtMost(1.0)

        for (feed in feeds) {
            val stops = db.gtfsStopDao().getInBoundingBox(feed.id, lat - latDelta, lat + latDelta, lng - lngDelta, lng + lngDelta)
            // Route lookups are cached per stopId within one feed, so repeated stop ids cost one
            // query.
            val routeCache = mutableMapOf<String, List<GtfsRouteEntity>>()
            for (stop in stops) {
                val dist = haversine(lat, lng, stop.stopLat, stop.stopLon)
                if (dist > radiusM) continue
                val routes = routeCache.getOrPut(stop.stopId) {
                    db.gtfsRouteDao().getRoutesForStop(stop.stopId, feed.id)
                }
                // The feed id in the stop id keeps ids distinct when two feeds reuse a stop id.
                // Lines prefer a route's short name over its long name and drop routes with
                // neither, and the operator falls back to the feed name when no route serves the
                // stop.
                results.add(TransitStop(
                    id = "gtfs_${feed.id}_${stop.stopId}",
                    name = stop.stopName,
                    lat = stop.stopLat, lng = stop.stopLon,
                    type = inferStopType(routes),
                    lines = routes.map { if (it.routeShortName.isNotEmpty()) it.routeShortName else it.routeLongName }.filter { it.isNotEmpty() },
                    operator = routes.firstOrNull()?.agencyName ?: feed.name
                ))
            }
        }
        results
    }

    suspend fun getRoutesForStop(stopId: String, feedId: String): List<GtfsRouteEntity> =
        withContext(Dispatchers.IO) { db.gtfsRouteDao().getRoutesForStop(stopId, feedId) }

    suspend fun getNextDepartures(
        stopId: String, feedId: String, limit: Int = 20
    ): List<StopDeparture> = withContext(Dispatchers.IO) {
        val today = LocalDate.now()
        // Zero-padded year, month and day with no separators, the form GTFS calendars use.
        val dateStr = "%04d%02d%02d".format(today.year, today.monthValue, today.dayOfMonth)
        // ISO numbering, 1 for Monday through 7 for Sunday.
        val dayOfWeek = today.dayOfWeek.value
        val nowSeconds = LocalTime.now().toSecondOfDay()

        // The limit is applied in the query, so dropping past or unparseable rows below can leave
        // fewer than limit results.
        val rows = db.gtfsStopTimeDao().getNextDepartures(stopId, feedId, dateStr, dayOfWeek, limit)
        rows.mapNotNull { row ->
            val depSecs = parseGtfsTime(row.departureTime) ?: return@mapNotNull null
            // Times past midnight such as "25:10:00" (90600 s) stay, because nowSeconds never
            // exceeds 86399.
            if (depSecs < nowSeconds) return@mapNotNull null
            StopDeparture(
                routeShortName = row.routeShortName,
                routeLongName = row.routeLongName,
                headsign = row.tripHeadsign,
                departureTime = row.departureTime,
                departureSeconds = depSecs,
                tripId = row.tripId,
                routeColor = row.routeColor
            )
        }
    }

    // Parses "HH:MM[:SS]" into seconds; hours may exceed 23 in GTFS
    private fun parseGtfsTime(time: String): Int? {
        val parts = time.split(":")
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // "08:05" gives 8*3600 + 5*60 = 29100, and a malformed seconds part counts as 0.
        val s = if (parts.size > 2) parts[2].toIntOrNull() ?: 0 else 0
        return h * 3600 + m * 60 + s
    }

    // Maps GTFS route_type codes to a stop type
    private fun inferStopType(routes: List<GtfsRouteEntity>): TransitStopType {
        // An empty route list fails every branch and falls through to BUS_STOP.
        val types = routes.map { it.routeType }
        // Branch order sets precedence. A stop served by both subway (1 or 400) and bus (3) is
        // reported as SUBWAY.
        return when {
            types.contains(400) || types.contains(1) -> TransitStopType.SUBWAY
            types.contains(2) -> TransitStopType.TRAIN_STATION
            types.contains(0) -> TransitStopType.TRAM_STOP
            types.contains(3) || types.contains(700) -> TransitStopType.BUS_STOP
            types.contains(4) -> TransitStopType.FERRY
            types.contains(100) -> TransitStopType.LIGHT_RAIL
            types.contains(2) -> TransitStopType.LIGHT_RAIL
            else -> TransitStopType.BUS_STOP
        }
    }

    /**
     * Returns the great-circle distance in metres, using 6371000 m as the Earth radius.
     */
    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the points, and atan2 turns it into the central
        // angle.
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2)
        return 2 * R * atan2(sqrt(a), sqrt(1 - a))
    }
}
