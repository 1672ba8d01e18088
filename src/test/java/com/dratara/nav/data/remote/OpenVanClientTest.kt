/*
 * Checks how OpenVanClient reads one country's gasoline price from a local server's fuel prices
 * reply.
 */
package com.dratara.nav.data.remote

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenVanClientTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After fun stop() = server.shutdown()

    @Test
    fun countryAverageIsTheCountrysGasolinePrice() = runBlocking {
        val client = OpenVanClient("http://127.0.0.1:${server.port}/")
        // Four replies are queued in order: two full ones, one without countries and a 503.
        repeat(2) { server.enqueue(MockResponse().setBody("""{"data":{"countries":{"GR":{"gasoline":1.89,"diesel":1.62},"DE":{}}}}""")) }
        server.enqueue(MockResponse().setBody("""{"data":{}}"""))
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(1.89, client.getCountryAverage("GR").getOrThrow(), 0.0)
        assertEquals("/api/fuel/prices", server.takeRequest().path)
        // A country missing from the reply gives 0.0 rather than a failure, while a reply without
        // countries and an HTTP error both fail.
        assertEquals(0.0, client.getCountryAverage("IT").getOrThrow(), 0.0)
        assertTrue(client.getCountryAverage("GR").isFailure)
        assertTrue(client.getCountryAverage("GR").isFailure)
    }
}
