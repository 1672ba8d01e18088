/*
 * Draws the map's optional layers from MapScreenState and server flows, and hosts the parking,
 * transit-feed, rating, warning and departure dialogs. Each layer follows the same path. A
 * LaunchedEffect keyed on the rounded location cell or a settings switch asks the server, the GTFS
 * repository or app.overpassClient for data. A collector or the call's result writes that data
 * into the shared state. A second effect keyed on that state then rebuilds the layer's markers
 * through replaceMarkers. The marker maps kept in the state tie each marker back to its item,
 * which the info-window listener uses to open a dialog; each dialog shows while its state value is
 * set and closes when that value is cleared.
 */
package com.dratara.nav.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratara.nav.GpsApp
import com.dratara.nav.R
import com.dratara.nav.model.ParkedCar
import com.dratara.nav.model.Place
import com.dratara.nav.model.SharingMode
import com.dratara.nav.model.TransitStopType
import com.dratara.nav.ui.directions.WarningVerificationDialog
import com.dratara.nav.ui.ratings.RateStationDialog
import com.dratara.nav.util.GtfsImporter
import com.dratara.nav.util.GtfsRepository
import com.dratara.nav.util.ParkingStore
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/** Replaces a layer's markers with one per item, keeping which item each marker shows. */
private fun <T> MapLibreMap.replaceMarkers(shown: MutableMap<Marker, T>, items: List<T>, options: (T) -> MarkerOptions) {
    // Every old marker is removed from the map before the map of markers is cleared, so no marker
    // for a dropped item stays behind; an empty items list leaves the layer empty.
    shown.keys.forEach(::removeMarker)
    shown.clear()
    // Each item gets its own marker, even when items repeat; the key is the Marker object itself,
    // which the info-window listener later looks up.
    items.forEach { shown[addMarker(options(it))] = it }
}

/** The title prefix loadMapScreenState's marker listener takes for a transit stop. */
private fun stopEmoji(type: TransitStopType) = when (type) {
    // The when is an expression with no else, so it must name every TransitStopType; a new stop
    // type needs a branch here before this compiles.
    TransitStopType.BUS_STOP, TransitStopType.BUS_STATION -> "\uD83D\uDE8C"
    TransitStopType.LIGHT_RAIL, TransitStopType.TRAM_STOP -> "\uD83D\uDE88"
    TransitStopType.TRAIN_STATION -> "\uD83D\uDE86"
    TransitStopType.SUBWAY -> "\uD83D\uDE87"
    TransitStopType.FERRY -> "\u26F5"
    TransitStopType.SHARED_TAXI -> "\uD83D\uDE95"
}

/**
 * The map's layers: parked car and free spots, gas stations, warnings, traffic incidents and flow,
 * transit stops; their buttons and dialogs. Each layer follows its AppSettings switch and refreshes
 * when the fix enters a new ~1 km cell.
 */
@Composable
internal fun BoxScope.MapLayers(app: GpsApp, s: MapScreenState, scope: CoroutineScope) {
    val context = LocalContext.current
    val server = app.serverClient
    val map = s.mapRef.value
    val settings = s.settings.value
    // Rounding to hundredths of a degree forms the cell: latitude 52.5234 gives 5252 and 52.5251
    // gives 5253, so effects keyed on cell rerun only when a rounded coordinate changes, not on
    // every fix; cell is null before the first fix.
    val cell = s.currentLocation.value?.let { Math.round(it.latitude * 100) to Math.round(it.longitude * 100) }
    // Null before a fix; every effect below that needs a position returns or does nothing while it
    // is null.
    val at = s.currentLocation.value?.let { LatLng(it.latitude, it.longitude) }
    // Warnings and ratings leave the device only with Anonymous Relay.
    val relayShares = settings.sharingMode == SharingMode.ANONYMOUS_RELAY

    // Loads the saved car once while these layers stay composed; the next effect draws it once
    // both the map and the car are known.
    LaunchedEffect(Unit) { s.parkedCar.value = ParkingStore(context).load() }
    LaunchedEffect(map, s.parkedCar.value) {
        // listOfNotNull turns a missing car into an empty list, which removes the car marker.
        map?.replaceMarkers(s.carMarker, listOfNotNull(s.parkedCar.value)) {
            MarkerOptions().position(LatLng(it.lat, it.lng)).title(context.getString(R.string.parked_car))
        }
    }
    // Only a request: the spots arrive through server.parkingSpots, which the next line collects;
    // with the switch off nothing is sent.
    LaunchedEffect(cell, settings.showParkingSpots) { if (at != null && settings.showParkingSpots) server.requestParkingSpots(at.latitude, at.longitude) }
    // Keyed on Unit, so this collector runs for as long as the layers stay composed and copies
    // every emission into state.
    LaunchedEffect(Unit) { server.parkingSpots.collect { s.parkingSpots.value = it } }
    LaunchedEffect(map, s.parkingSpots.value, settings.showParkingSpots) {
        // With the switch off an empty list is passed, which clears the spot markers while the
        // last spots stay in state for the parked-car dialog.
        map?.replaceMarkers(s.spotMarkers, if (settings.showParkingSpots) s.parkingSpots.value else emptyList()) {
            MarkerOptions().position(LatLng(it.lat, it.lng)).title(context.getString(R.string.free_spot))
        }
    }

    LaunchedEffect(map, cell) {
        if (map == null || at == null) return@LaunchedEffect
        // Stations are fetched and drawn in one step; on failure the previous station markers stay
        // as they were.
        app.overpassClient.getGasStations(at.latitude, at.longitude).onSuccess { stations ->
            map.replaceMarkers(s.stationMarkers, stations) { MarkerOptions().position(LatLng(it.lat, it.lng)).title(it.stationName) }
        }
    }

    // This effect only asks for the warnings around the new cell; the list it draws comes in
    // through s.warnings.
    LaunchedEffect(cell) { if (at != null) server.requestWarningsInArea(at.latitude, at.longitude) }
    LaunchedEffect(map, s.warnings.value) {
        map?.replaceMarkers(s.warningMarkers, s.warnings.value) {
            MarkerOptions().position(LatLng(it.lat, it.lng)).title("${it.type.icon} ${it.type.label}")
        }
    }
    // A marker's second tap clicks its info window: stations open the rating, warnings the check.
    LaunchedEffect(map) {
        // The tapped marker is looked up in both the station and the warning marker maps; a marker
        // found in neither, such as the car or a stop, changes nothing here.
        map?.setOnInfoWindowClickListener { marker ->
            s.stationMarkers[marker]?.let { s.ratingStation.value = it }
            s.warningMarkers[marker]?.let { s.verifyingWarning.value = it }
            false
        }
    }

    LaunchedEffect(cell, settings.showTrafficIncidents) {
        if (at != null && settings.showTrafficIncidents) {
            // The request and the subscription are both sent again each time the cell changes or
            // the switch turns on; with the switch off neither is sent.
            server.requestTraffic(at.latitude, at.longitude)
            server.subscribeTraffic()
        }
    }
    // Restarted with the switch, so that the incidents flow emits again and the collector draws or clears.
    LaunchedEffect(map, settings.showTrafficIncidents) {
        // The collector gets the marker map and mapRef rather than map itself; collection is
        // cancelled and restarted with a fresh collector whenever map or the switch changes.
        server.trafficIncidents.collect(TrafficIncidentCollector(context, s.trafficIncidentMarkers, s.mapRef))
    }
    // getOrNull gives null for an empty route list or an index past its end, and the flow effect
    // then does nothing.
    val route = s.routes.value.getOrNull(s.selectedRouteIndex.intValue)
    LaunchedEffect(route, settings.showTrafficFlow) {
        if (route == null) return@LaunchedEffect
        if (!settings.showTrafficFlow) {
            // Switched off: the selected route is drawn again without the flow's colours.
            if (!s.isNavigating.value) drawRoutes(s.routePolylines, s.mapRef, s.transitPolylines, context, s.trafficFlowData, s.routes.value, s.selectedRouteIndex.intValue)
            return@LaunchedEffect
        }
        // A few dozen points of the selected route at most.
        val step = route.polyline.size / 40 + 1
        // Every step-th point is kept: 100 points give step 3 and 34 points (indices 0, 3 … 99),
        // 400 give step 11 and 37 points, and fewer than 40 points are all sent; each point's
        // first two entries form the pair.
        server.requestTrafficFlow(route.polyline.filterIndexed { i, _ -> i % step == 0 }.map { it[0] to it[1] })
    }
    LaunchedEffect(Unit) {
        server.trafficFlow.collect {
            s.trafficFlowData.value = it
            // Each answer is stored at once, but routes are redrawn with it only while some exist
            // and navigation is off.
            if (s.routes.value.isNotEmpty() && !s.isNavigating.value) {
                drawRoutes(s.routePolylines, s.mapRef, s.transitPolylines, context, s.trafficFlowData, s.routes.value, s.selectedRouteIndex.intValue)
            }
        }
    }

    // feedsVersion in the keys makes a feed import or deletion reload the stops; with the switch
    // off the cached list becomes empty and the stop markers go, but only once a map and a fix
    // exist.
    LaunchedEffect(map, cell, settings.showTransitStops, s.feedsVersion.intValue) {
        if (map == null || at == null) return@LaunchedEffect
        s.cachedTransitStops.value =
            if (settings.showTransitStops) GtfsRepository(app.database).findNearbyStops(at.latitude, at.longitude) else emptyList()
        map.replaceMarkers(s.transitMarkers, s.cachedTransitStops.value) {
            // The snippet lists the stop's lines, joined with commas.
            MarkerOptions().position(LatLng(it.lat, it.lng)).title("${stopEmoji(it.type)} ${it.name}").snippet(it.lines.joinToString())
        }
    }
    val departuresAt = s.showTransitStopDepartures.value
    LaunchedEffect(departuresAt) {
        // The triple's first part is the feed id and its second part is the stop id, passed to
        // getNextDepartures stop first; until the query returns, the previous departures stay in
        // state, and a null selection clears them.
        s.stopDepartures.value = departuresAt?.let { (feedId, stopId) -> GtfsRepository(app.database).getNextDepartures(stopId, feedId) }
    }

    Column(Modifier.align(Alignment.CenterEnd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FloatingActionButton(onClick = {
            val car = s.parkedCar.value
            when {
                // Cases are tried in order: a saved car is zoomed to at level 17 and its dialog
                // opens; with no car and no fix the no-GPS dialog opens; otherwise the fix is
                // saved as the parked car, both in ParkingStore and in state.
                car != null -> {
                    map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(car.lat, car.lng), 17.0))
                    s.showParkedCar.value = true
                }
                at == null -> s.showNoGpsDialog.value = true
                else -> ParkedCar(at.latitude, at.longitude).let { ParkingStore(context).save(it); s.parkedCar.value = it }
            }
        }, containerColor = MaterialTheme.colorScheme.primary) { ParkingIcon(s.parkedCar)() }
        // Opens the transit feeds dialog further down in this function.
        SmallFloatingActionButton(onClick = { s.showTransitFeeds.value = true }) {
            Icon(Icons.Filled.DirectionsBus, contentDescription = stringResource(R.string.gtfs_title))
        }
    }

    // Read once, so the dialog's buttons keep this non-null car even after parkedCar is cleared.
    val car = s.parkedCar.value
    if (s.showParkedCar.value && car != null) {
        AlertDialog(
            onDismissRequest = { s.showParkedCar.value = false },
            title = { Text(stringResource(R.string.parked_car)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(stringResource(R.string.parked_at, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(car.time))))
                    // Free spots are listed only while the parking layer is on and some spots have
                    // arrived.
                    if (settings.showParkingSpots && s.parkingSpots.value.isNotEmpty()) {
                        Text(stringResource(R.string.free_parking), style = MaterialTheme.typography.labelMedium)
                        s.parkingSpots.value.forEach { spot ->
                            val metres = haversine(car.lat, car.lng, spot.lat, spot.lng)
                            // Distances are measured from the car, not from the fix; a spot at 200
                            // m or less passes true to FreeSpotIcon.
                            ListItem(
                                headlineContent = { Text(stringResource(R.string.free_spot)) },
                                supportingContent = { Text(stringResource(R.string.distance_m, metres.toInt())) },
                                leadingContent = { FreeSpotIcon(metres <= 200.0)() },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    s.showParkedCar.value = false
                    onSearchResult(
                        scope, s.searchResults, s.routes, s.transitItineraries, s.selectedRouteIndex, s.isNavigating,
                        s.isOriginGps, s.startPlace, s.startQuery, s.selectedPlace, s.destQuery, app, s.recentSearches,
                        s.showNoGpsDialog, s.currentLocation, s.mapRef, s.routePolylines, s.transitPolylines,
                        s.currentProfile, s.isRouting, s.routeError, context, s.snackbarHostState, s.waypoints,
                        s.arriveByTime, s.trafficFlowData, s.currentNavStepIndex,
                        Place("parked_car", context.getString(R.string.parked_car), "", car.lat, car.lng)
                    )
                }) { Text(stringResource(R.string.navigate)) }
            },
            dismissButton = {
                // Leaving the spot frees it: with spot sharing on it goes to the relay as a free spot.
                TextButton(onClick = {
                    ParkingStore(context).clear()
                    s.parkedCar.value = null
                    s.showParkedCar.value = false
                    if (settings.parkingSpotEnabled) {
                        // Sent only when parkingSpotEnabled is on; the saved car is cleared either
                        // way.
                        server.submitParkingSpot(car.lat, car.lng)
                        // showSnackbar suspends, so it is launched on the screen's scope from the
                        // click handler.
                        scope.launch { s.snackbarHostState.showSnackbar(context.getString(R.string.parking_reported)) }
                    }
                }) { Text(stringResource(R.string.delete)) }
            },
        )
    }

    // A rating or a price is sent only when relayShares is true; submitting a rating closes the
    // dialog, while sending a price leaves it open.
    s.ratingStation.value?.let { station ->
        RateStationDialog(
            station,
            onDismiss = { s.ratingStation.value = null },
            onSubmit = { if (relayShares) server.submitRating(it); s.ratingStation.value = null },
            onPrice = { if (relayShares) server.submitFuelPrice(it) },
        )
    }
    s.verifyingWarning.value?.let { warning ->
        WarningVerificationDialog(warning, onDismiss = { s.verifyingWarning.value = null }) { stillThere ->
            if (relayShares) server.confirmWarning(warning.id, stillThere)
            // The dialog closes after an answer whether or not the answer was sent.
            s.verifyingWarning.value = null
        }
    }

    // Shown while a stop is selected; the title is the name from the triple's third part.
    if (departuresAt != null) {
        AlertDialog(
            onDismissRequest = { s.showTransitStopDepartures.value = null },
            title = { Text(departuresAt.third.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val departures = s.stopDepartures.value
                    // A null list means the departures have not loaded yet and shows nothing; an
                    // empty list shows the no-departures text.
                    if (departures?.isEmpty() == true) Text(stringResource(R.string.no_departures))
                    // An unparsable or empty routeColor falls back to Color.Unspecified through
                    // runCatching, so a bad feed colour does not break the row.
                    departures?.forEach { d ->
                        val colour = runCatching { Color(android.graphics.Color.parseColor("#${d.routeColor}")) }.getOrDefault(Color.Unspecified)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(d.displayTime)
                            // An empty short name falls back to the long name.
                            Text(d.routeShortName.ifEmpty { d.routeLongName }, color = colour, fontWeight = FontWeight.Bold)
                            Text(d.headsign)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { s.showTransitStopDepartures.value = null }) { Text(stringResource(R.string.close)) } },
        )
    }

    if (s.showTransitFeeds.value) {
        // A new repository is created on each composition while the dialog shows.
        val repo = GtfsRepository(app.database)
        // Reloads the feed list whenever feedsVersion changes, and both deleting and downloading a
        // feed bump it.
        LaunchedEffect(s.feedsVersion.intValue) { s.transitFeeds.value = repo.getAllFeeds() }
        AlertDialog(
            onDismissRequest = { s.showTransitFeeds.value = false },
            title = { Text(stringResource(R.string.gtfs_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (s.transitFeeds.value.isEmpty()) Text(stringResource(R.string.gtfs_no_feeds))
                    s.transitFeeds.value.forEach { feed ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.gtfs_feed_summary, feed.name, feed.stopCount, feed.routeCount), Modifier.weight(1f))
                            // Bumping feedsVersion after the delete reloads this list and reruns
                            // the stop layer's effect.
                            IconButton(onClick = { scope.launch { repo.deleteFeed(feed.id); s.feedsVersion.intValue++ } }) {
                                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.gtfs_delete))
                            }
                        }
                    }
                    OutlinedTextField(
                        s.gtfsUrl.value, { s.gtfsUrl.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.gtfs_download_body)) }, singleLine = true,
                    )
                    // Holds the importer's latest progress text, or the failure message.
                    Text(s.gtfsProgress.value)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val url = s.gtfsUrl.value
                    scope.launch {
                        // The feed is named by its URL and placed at the fix.
                        GtfsImporter(context).downloadAndImport(url, url, at?.latitude ?: 0.0, at?.longitude ?: 0.0) { s.gtfsProgress.value = it }
                            .onFailure { s.gtfsProgress.value = it.message.orEmpty() }
                        // Bumped after success and failure alike, so the list and the stops reload
                        // either way; with no fix the feed is placed at 0.0, 0.0.
                        s.feedsVersion.intValue++
                    }
                }) { Text(stringResource(R.string.gtfs_download)) }
            },
            dismissButton = { TextButton(onClick = { s.showTransitFeeds.value = false }) { Text(stringResource(R.string.close)) } },
        )
    }
}
