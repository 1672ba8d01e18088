/*
 * Writes a local server address into the NOMINATIM endpoint, queues canned JSON replies in order,
 * and checks both the parsed results and the request paths. Replies and requests pair up first in,
 * first out, so each takeRequest has to follow its own call.
 */
package com.dratara.nav.data.remote

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dratara.nav.GpsApp
import com.dratara.nav.model.Place
import com.dratara.nav.util.Endpoint
import com.dratara.nav.util.EndpointStore
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The app's POI provider and reverse geocoder, built from the endpoint setting, against a local server. */
@RunWith(AndroidJUnit4::class)
class NominatimClientTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * The endpoint is written while the test instance is built, before the test first reads
     * app.nominatimClient or getPoiProvider.
     */
    private val app = ApplicationProvider.getApplicationContext<GpsApp>().also {
        EndpointStore(it).set(Endpoint.NOMINATIM, "http://127.0.0.1:${server.port}/")
    }

    @After fun stop() = server.shutdown()

    @Test
    fun reverseAndSearch() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"place_id":7,"display_name":"Syntagma, Athens, Greece"}"""))
        // An error object in the reply must become a failed Result that carries the server's
        // message.
        server.enqueue(MockResponse().setBody("""{"error":"Unable to geocode"}"""))
        assertEquals("Syntagma, Athens, Greece", app.nominatimClient.reverse(37.9755, 23.7348).getOrThrow())
        assertEquals("/reverse?format=jsonv2&lat=37.9755&lon=23.7348", server.takeRequest().path)
        assertEquals("Unable to geocode", app.nominatimClient.reverse(0.0, 0.0).exceptionOrNull()!!.message)
        // This request is taken only to keep later takeRequest calls paired with their replies.
        server.takeRequest()

        server.enqueue(MockResponse().setBody("""[{"place_id":1,"lat":"37.97","lon":"23.72","name":"Acropolis","display_name":"Acropolis, Athens","category":"tourism","type":"attraction"},
            {"place_id":2,"lat":"37.98","lon":"23.73","name":"","display_name":"12 Ermou, Athens","category":"place","type":"house"}]"""))
        // Ids take the nominatim_ prefix, a blank name falls back to the part of display_name
        // before the first comma, and the last field takes type rather than category.
        assertEquals(listOf(Place("nominatim_1", "Acropolis", "Acropolis, Athens", 37.97, 23.72, "attraction"),
            Place("nominatim_2", "12 Ermou", "12 Ermou, Athens", 37.98, 23.73, "house")), app.getPoiProvider().autocomplete("acro polis"))
        // The space in the query is sent percent-encoded, and results are capped with limit=10.
        assertEquals("/search?format=jsonv2&limit=10&q=acro%20polis", server.takeRequest().path)
    }
}
