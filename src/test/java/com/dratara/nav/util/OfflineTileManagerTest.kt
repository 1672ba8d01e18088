/*
 * A Robolectric test runs OfflineTileManager against a MockWebServer that the TILES endpoint
 * points at. It downloads a region of tiles, then checks the requested paths, the progress
 * callbacks and the stored region. It also checks the offline style's tile URLs, both when the
 * style request fails and when it succeeds, then deletion, and that failed tiles are not counted.
 * styleCode and tileCode are changed mid-test to switch how the server answers.
 */
package com.dratara.nav.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** OfflineTileManager against a local tile server named by the TILES endpoint setting. */
@RunWith(AndroidJUnit4::class)
class OfflineTileManagerTest {
    /**
     * Started in init on a free loopback port and shut down after the test.
     */
    private val server = MockWebServer()
    /**
     * Starts at 500, so the first style fetch fails and the manager's fallback style is written.
     */
    private var styleCode = 500
    private var tileCode = 200
    /**
     * The dispatcher runs on the server's threads, so additions to this list are synchronized.
     */
    private val paths = mutableListOf<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Tile URLs in the served style point back at this server's tile path.
                val base = "http://127.0.0.1:${server.port}/tiles/liberty"
                return when {
                    // Every tile request is recorded, whatever code is returned, so the test can
                    // compare the set of requested paths.
                    request.path!!.startsWith("/tiles/liberty/") -> MockResponse().setResponseCode(tileCode).setBody("tile").also { synchronized(paths) { paths.add(request.path!!) } }
                    // Source a names tiles with a z/x/y template and source b only by a URL. The
                    // test later expects the offline style to replace the tile template in both
                    // sources with the region's local one.
                    request.path == "/styles/liberty" -> MockResponse().setResponseCode(styleCode)
                        .setBody("""{"version":8,"sources":{"a":{"type":"vector","tiles":["$base/{z}/{x}/{y}.pbf"]},"b":{"type":"vector","url":"$base"}},"layers":[]}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After fun stop() = server.shutdown()

    @Test
    fun downloadListStyleAndDelete() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        EndpointStore(context).set(Endpoint.TILES, "http://127.0.0.1:${server.port}/")
        val manager = OfflineTileManager(context)
        val progress = mutableListOf<Pair<Int, Int>>()
        // Bounds are south 37.95, west 23.70, north 38.0, east 23.76, at zooms 12 to 13. The
        // callback gets done and total counts.
        manager.downloadRegion("athens", 37.95, 23.70, 38.0, 23.76, 12, 13) { done, total -> progress.add(done to total) }

        // Tile y grows southward, so the north-west corner gives the smallest x and y, and the
        // south-east corner the largest.
        val expected = (12..13).flatMap { z ->
            val (x1, y1) = OfflineTileManager.latLngToTile(38.0, 23.70, z)
            val (x2, y2) = OfflineTileManager.latLngToTile(37.95, 23.76, z)
            (x1..x2).flatMap { x -> (y1..y2).map { y -> "/tiles/liberty/$z/$x/$y.pbf" } }
        }
        // More than two tiles ensures the comparison covers a real range.
        assertTrue(expected.size > 2)
        assertEquals(expected.sorted(), paths.sorted())
        // Progress is reported once per tile, with done counting 1, 2 and so on up to the total.
        assertEquals((1..expected.size).map { it to expected.size }, progress)
        assertEquals(listOf(OfflineRegion("athens", 37.95, 23.70, 38.0, 23.76, 12, 13, expected.size, expected.size)), manager.getRegions())

        // the styles name the tiles where the download put them: the fallback when the style
        // server fails, then the served style with its tile URLs rewritten
        val styleFile = File(URI(manager.getOfflineStyleUrl("athens")!!))
        val region = styleFile.parentFile!!
        assertTrue(paths.all { File(region, it.removePrefix("/tiles/liberty/")).readText() == "tile" })
        // This is the quoted local tile template that the offline style must contain.
        val tiles = "\"${region.toURI()}{z}/{x}/{y}.pbf\""
        assertTrue(styleFile.readText().contains(tiles))
        styleFile.delete()
        // With the file deleted and the style server now succeeding, the next call builds the
        // style from the served JSON.
        styleCode = 200
        val style = File(URI(manager.getOfflineStyleUrl("athens")!!)).readText()
        // Splitting on the template leaves one more piece than there are matches, so 2 means both
        // sources were rewritten.
        assertEquals(style, 2, style.split(tiles).size - 1)

        manager.deleteRegion("athens")
        assertEquals(emptyList<OfflineRegion>(), manager.getRegions())
        // After deletion the region is no longer listed and has no style URL.
        assertNull(manager.getOfflineStyleUrl("athens"))

        // tiles the server fails are not counted as downloaded
        tileCode = 500
        val failed = mutableListOf<Int>()
        manager.downloadRegion("piraeus", 37.93, 23.63, 37.95, 23.65, 12, 12) { done, _ -> failed.add(done) }
        // With every tile failing, the last progress report still has zero done.
        assertEquals(0, failed.last())
    }
}
