/*
 * Tests the GTFS import and query path end to end against the app database. A zip is built in
 * memory, served by a local MockWebServer and imported through GtfsImporter; GtfsRepository then
 * answers nearby-stop and next-departure queries and deletes the feed. The checks cover row
 * counts, service calendars, times past midnight, a failed download, a feed without stops, and the
 * newest-first order of recent searches and bookmarks.
 */
package com.dratara.nav

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.data.local.BookmarkEntity
import com.dratara.nav.data.local.RecentSearchEntity
import com.dratara.nav.model.TransitStop
import com.dratara.nav.model.TransitStopType
import com.dratara.nav.util.GtfsImporter
import com.dratara.nav.util.GtfsRepository
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GtfsTest {
    private val app = ApplicationProvider.getApplicationContext<GpsApp>()
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val url = "http://127.0.0.1:${server.port}/feed.zip"

    @After
    fun stop() = server.shutdown()

    /**
     * Builds a zip with every file under a "feed/" folder, queues it as the next response and
     * imports it near 37.98, 23.73. getOrThrow turns a failed import into a test failure.
     */
    private suspend fun import(vararg files: Pair<String, String>): GtfsImporter.ImportResult {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            files.forEach { (name, text) -> z.putNextEntry(ZipEntry("feed/$name")); z.write(text.toByteArray()) }
        }
        server.enqueue(MockResponse().setBody(Buffer().write(out.toByteArray())))
        return GtfsImporter(app).downloadAndImport(url, "Test", 37.98, 23.73).getOrThrow()
    }

    @Test
    fun importFindNearbyStopsNextDeparturesAndDeleteFeed() = runBlocking {
        val today = LocalDate.now()
        val dow = today.dayOfWeek.value
        // days builds the seven calendar flags, Monday to Sunday, from dayOfWeek values 1 to 7. On
        // a Wednesday, for example, days { it == 3 } gives 0,0,1,0,0,0,0.
        fun days(on: (Int) -> Boolean) = (1..7).joinToString(",") { if (on(it)) "1" else "0" }
        // date(n) is today plus n days in yyyyMMdd form, for the calendar's start and end dates.
        fun date(days: Long) = today.plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE)
        // stops.txt starts with a byte-order mark, as many feeds do
        val result = import(
            "stops.txt" to "\uFEFFstop_id,stop_name,stop_lat,stop_lon\nA,Central,37.98,23.73\nB,Market,37.982,23.731\nC,Far,37.99,23.73",
            "routes.txt" to "route_id,route_short_name,route_long_name,route_type\nR1,7,,3\nR2,,Harbour Line,0",
            "trips.txt" to "route_id,service_id,trip_id,trip_headsign\nR1,S1,T1,North\nR1,S1,T2,South\nR2,S2,T3,Expired\nR2,S3,T4,Other day",
            "stop_times.txt" to "trip_id,arrival_time,departure_time,stop_id,stop_sequence\nT1,00:00:00,00:00:00,A,1\n" +
                "T1,25:10:00,25:10:00,A,2\nT2,24:30:00,24:30:00,A,1\nT2,24:35:00,24:35:00,B,2\nT3,24:40:00,24:40:00,A,1\nT4,24:20:00,24:20:00,A,1",
            "calendar.txt" to "service_id,monday,tuesday,wednesday,thursday,friday,saturday,sunday,start_date,end_date\n" +
                "S1,${days { it == dow }},${date(-7)},${date(7)}\nS2,${days { true }},${date(-30)},${date(-1)}\n" +
                "S3,${days { it != dow }},${date(-7)},${date(7)}"
        )
        val feedId = result.feedId
        // The counts are stops, routes, trips and stop times, matching the 3, 2, 4 and 6 data rows
        // in the files above.
        assertEquals(listOf(3, 2, 4, 6), listOf(result.stops, result.routes, result.trips, result.stopTimes))
        val db = app.database
        val feed = db.gtfsFeedDao().getAll().first { it.id == feedId }
        assertEquals(listOf<Any>("Test", url, 3, 2, 4), listOf(feed.name, feed.sourceUrl, feed.stopCount, feed.routeCount, feed.tripCount))

        val repo = GtfsRepository(db)
        // Within 500 m of 37.98, 23.73, A and B are expected in that order, while C, about 1.1 km
        // north, is not. Ids carry a gtfs_ prefix and the feed id, and an empty short name falls
        // back to the long name. In the departure check that follows, times of 24:00 and later
        // wrap to the next morning, so 24:30 shows as 00:30 and 25:10 as 01:10, earliest first.
        assertEquals(listOf(
            TransitStop("gtfs_${feedId}_A", "Central", 37.98, 23.73, TransitStopType.TRAM_STOP, listOf("Harbour Line", "7")),
            TransitStop("gtfs_${feedId}_B", "Market", 37.982, 23.731, TransitStopType.BUS_STOP, listOf("7"))
        ), repo.findNearbyStops(37.98, 23.73, 500.0, feedId))
        // S2 has expired and S3 skips today; T1's 00:00:00 visit has passed
        assertEquals(listOf("South 00:30", "North 01:10"), repo.getNextDepartures("A", feedId).map { "${it.headsign} ${it.displayTime}" })

        // One query sums this feed's rows across all six tables, with ?1 bound to the feed id in
        // every subquery.
        val countSql = "SELECT (SELECT COUNT(*) FROM gtfs_stops WHERE feedId = ?1) + (SELECT COUNT(*) FROM gtfs_routes WHERE feedId = ?1)" +
            " + (SELECT COUNT(*) FROM gtfs_trips WHERE feedId = ?1) + (SELECT COUNT(*) FROM gtfs_stop_times WHERE feedId = ?1)" +
            " + (SELECT COUNT(*) FROM gtfs_calendar WHERE feedId = ?1) + (SELECT COUNT(*) FROM gtfs_feeds WHERE id = ?1)"
        suspend fun rows() = withContext(Dispatchers.IO) { db.query(countSql, arrayOf(feedId)).use { it.moveToFirst(); it.getInt(0) } }
        // The sum is 3 stops, 2 routes, 4 trips, 6 stop times, 3 calendar rows and 1 feed row;
        // after deleteFeed every count must be 0.
        assertEquals(3 + 2 + 4 + 6 + 3 + 1, rows())
        repo.deleteFeed(feedId)
        assertEquals(0, rows())
    }

    @Test
    fun failedDownloadAndFeedWithoutStops() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 must come back as a failed Result with the message "Download failed", not as a
        // thrown exception.
        assertEquals("Download failed", GtfsImporter(app).downloadAndImport(url, "Test", 0.0, 0.0).exceptionOrNull()?.message)
        // A feed with only routes.txt still imports: 0 stops, 1 route, and an empty nearby-stop
        // list for its id.
        val empty = import("routes.txt" to "route_id,route_short_name,route_type\nR1,7,3")
        assertEquals(listOf(0, 1), listOf(empty.stops, empty.routes))
        assertEquals(emptyList<TransitStop>(), GtfsRepository(app.database).findNearbyStops(37.98, 23.73, feedId = empty.feedId))
    }

    @Test
    fun recentSearchesAndBookmarksNewestFirst() = runBlocking {
        val db = app.database
        // The tables are cleared first because the database belongs to the application and may
        // still hold rows from other tests.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        // p1 is inserted twice, at times 1 and 3. The checks expect one row per id with the later
        // time kept, so p1 sorts before p2 and a limit of 1 leaves only p1.
        listOf("p1" to 1L, "p2" to 2L, "p1" to 3L).forEach { (id, at) ->
            db.recentSearchDao().insert(RecentSearchEntity(id, id, "", 1.0, 2.0, at))
            db.bookmarkDao().insert(BookmarkEntity(id, id, "", 1.0, 2.0, at))
        }
        assertEquals(listOf("p1", "p2"), db.recentSearchDao().getRecent().map { it.id })
        assertEquals(listOf("p1"), db.recentSearchDao().getRecent(1).map { it.id })
        assertEquals(listOf("p1", "p2"), db.bookmarkDao().getAll().map { it.id })
    }
}
