package com.dratara.nav

import android.app.Application
import com.dratara.nav.data.local.AppDatabase
import com.dratara.nav.data.remote.NominatimClient
import com.dratara.nav.data.remote.OverpassClient
import com.dratara.nav.data.remote.ServerClient
import com.dratara.nav.data.remote.TransitClient
import com.dratara.nav.data.remote.ValhallaClient
import com.dratara.nav.util.Endpoint
import com.dratara.nav.util.EndpointStore

/**
 * The application object: holds the database and the service clients the screens share.
 * The clients are built on first use, from the endpoint settings as they stand then.
 */
class GpsApp : Application() {
    /**
     * The one per-process database from getInstance, so every caller shares the same instance.
     */
    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
    /**
     * Each client reads its endpoint once, on first use. An endpoint setting changed later does
     * not reach a client already built in this process.
     */
    val serverClient: ServerClient by lazy { ServerClient(EndpointStore(this).get(Endpoint.RELAY)) }
    val valhallaClient: ValhallaClient by lazy { ValhallaClient(EndpointStore(this).get(Endpoint.VALHALLA)) }
    val transitClient: TransitClient by lazy { TransitClient(EndpointStore(this).get(Endpoint.TRANSIT)) }
    val overpassClient: OverpassClient by lazy { OverpassClient(EndpointStore(this).get(Endpoint.OVERPASS)) }
    val nominatimClient: NominatimClient by lazy { NominatimClient(EndpointStore(this).get(Endpoint.NOMINATIM)) }

    /**
     * The place search that the search fields ask for suggestions.
     */
    fun getPoiProvider(): NominatimClient = nominatimClient
}
