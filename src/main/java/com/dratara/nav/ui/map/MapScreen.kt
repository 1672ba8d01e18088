/*
 * Builds the main map screen around one MapScreenState holder, whose fields are passed one by one
 * to the helpers that load data, draw layers, fetch routes and follow navigation. GPS fixes are
 * written into currentLocation. While isNavigating is true, a second effect turns each change of
 * that value into a call on NavigationLocationCollector. Typing in the start or destination field
 * starts a cancellable autocomplete whose results fill a shared list. Changing the profile, the
 * waypoints, the start point or the arrive-by time calls refetchRoutes, which needs both a
 * destination and an origin. The MapView's lifecycle is driven by hand from a DisposableEffect.
 */
package com.dratara.nav.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.dratara.nav.GpsApp
import com.dratara.nav.R
import com.dratara.nav.data.local.BookmarkEntity
import com.dratara.nav.data.local.GtfsFeedEntity
import com.dratara.nav.data.local.RecentSearchEntity
import com.dratara.nav.model.AppSettings
import com.dratara.nav.model.FuelPrice
import com.dratara.nav.model.ParkedCar
import com.dratara.nav.model.ParkingSpot
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.StopDeparture
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.TransitStop
import com.dratara.nav.model.VehicleProfile
import com.dratara.nav.model.Warning
import com.dratara.nav.ui.directions.DirectionsPanel
import com.dratara.nav.ui.navigation.HudScreen
import com.dratara.nav.ui.settings.SettingsDialog
import com.dratara.nav.util.SettingsStore
import com.dratara.nav.util.TtsHelper
import com.dratara.nav.util.locationUpdates
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/** The state the map screen's parts share; each is handed to the ui/map classes as they take it. */
internal class MapScreenState(settings: AppSettings) {
    /**
     * Held as state so that saving in the settings dialog updates voice guidance and the fuel
     * figures in route summaries on the next composition.
     */
    val settings = mutableStateOf(settings)
    val bookmarks = mutableStateOf<List<BookmarkEntity>>(emptyList())
    val recentSearches = mutableStateOf<List<RecentSearchEntity>>(emptyList())
    val mapRef = mutableStateOf<MapLibreMap?>(null)
    /**
     * Seeded from the loaded settings; the settings dialog's save updates it together with
     * settings.
     */
    val isNightMode = mutableStateOf(settings.nightMode)
    /**
     * Starts empty. Only loadMapScreenState is handed it on this screen.
     */
    val currentStyle = mutableStateOf("")
    val cachedTransitStops = mutableStateOf<List<TransitStop>>(emptyList())
    /**
     * Null hides the departures view; the two strings and the stop are filled elsewhere.
     */
    val showTransitStopDepartures = mutableStateOf<Triple<String, String, TransitStop>?>(null)
    val isSelectingStartLocation = mutableStateOf(false)
    /**
     * True means the route starts at the current fix. False shows the typed start field, and
     * startPlace is used instead through routeOrigin.
     */
    val isOriginGps = mutableStateOf(true)
    val startPlace = mutableStateOf<Place?>(null)
    val startQuery = mutableStateOf("")
    val selectedPlace = mutableStateOf<Place?>(null)
    val routes = mutableStateOf<List<Route>>(emptyList())
    val transitItineraries = mutableStateOf<List<TransitItinerary>>(emptyList())
    /**
     * The lines currently on the map. clearLines removes and empties both lists, so any line not
     * recorded here would stay on the map after a redraw.
     */
    val routePolylines = mutableStateOf<List<Polyline>>(emptyList())
    val transitPolylines = mutableStateOf<List<Polyline>>(emptyList())
    val currentProfile = mutableStateOf(settings.vehicleProfile)
    val isRouting = mutableStateOf(false)
    val routeError = mutableStateOf<String?>(null)
    /**
     * A plain object, not snapshot state; every error and notice on this screen is shown through
     * it.
     */
    val snackbarHostState = SnackbarHostState()
    val waypoints = mutableStateOf<List<Place>>(emptyList())
    /**
     * Epoch milliseconds set by the time picker, or null when no arrival time has been chosen.
     */
    val arriveByTime = mutableStateOf<Long?>(null)
    /**
     * Index into routes. It is read with getOrNull, so an index past the end shows no navigation
     * panel.
     */
    val selectedRouteIndex = mutableIntStateOf(0)
    val trafficFlowData = mutableStateOf<List<TrafficFlowMeasurement>>(emptyList())
    val isNavigating = mutableStateOf(false)
    /**
     * Set back to 0 by the Navigate button before navigation starts.
     */
    val currentNavStepIndex = mutableIntStateOf(0)
    val searchResults = mutableStateOf<List<Place>>(emptyList())
    val destQuery = mutableStateOf("")
    val showNoGpsDialog = mutableStateOf(false)
    val currentLocation = mutableStateOf<Location?>(null)
    /**
     * Kilometres per hour, converted from the fix's metres per second.
     */
    val currentSpeed = mutableDoubleStateOf(0.0)
    val arrivalTime = mutableStateOf("")
    val isRerouting = mutableStateOf(false)
    val warnings = mutableStateOf<List<Warning>>(emptyList())
    /**
     * The field the shared searchResults list belongs to: START_FIELD or "destination", as set by
     * search; null before any search.
     */
    val activeSearchField = mutableStateOf<String?>(null)
    val showAddWaypointSearch = mutableStateOf(false)
    val wpQuery = mutableStateOf("")
    /**
     * The waypoint search has its own job, results and busy flag, so it does not share state with
     * the main search field.
     */
    val wpSearchJob = mutableStateOf<Job?>(null)
    val wpSearching = mutableStateOf(false)
    val wpResults = mutableStateOf<List<Place>>(emptyList())
    // Map layers (MapLayers.kt): each marker map keeps what its markers show.
    val parkedCar = mutableStateOf<ParkedCar?>(null)
    val showParkedCar = mutableStateOf(false)
    /**
     * These marker maps are plain MutableMaps, not snapshot state, so changing them alone causes
     * no recomposition.
     */
    val carMarker = mutableMapOf<Marker, ParkedCar>()
    val parkingSpots = mutableStateOf<List<ParkingSpot>>(emptyList())
    val spotMarkers = mutableMapOf<Marker, ParkingSpot>()
    val stationMarkers = mutableMapOf<Marker, FuelPrice>()
    val ratingStation = mutableStateOf<FuelPrice?>(null)
    val warningMarkers = mutableMapOf<Marker, Warning>()
    val verifyingWarning = mutableStateOf<Warning?>(null)
    /**
     * Unlike the marker maps above, this list is snapshot state.
     */
    val trafficIncidentMarkers = mutableStateOf<List<Marker>>(emptyList())
    val transitMarkers = mutableMapOf<Marker, TransitStop>()
    val stopDepartures = mutableStateOf<List<StopDeparture>?>(null)
    val showTransitFeeds = mutableStateOf(false)
    val transitFeeds = mutableStateOf<List<GtfsFeedEntity>>(emptyList())
    val feedsVersion = mutableIntStateOf(0)
    val gtfsUrl = mutableStateOf("")
    val gtfsProgress = mutableStateOf("")
}

/**
 * Checks only fine location. The result seeds locationGranted once; after that, only the launcher
 * callback changes it.
 */
private fun hasLocationPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * The main screen: the map, destination and start search, routes with their options, and the
 * dialogs they open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(app: GpsApp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Built once for as long as the composable stays composed, so settings are read from
    // SettingsStore only at first composition. After that they change only through s.settings.
    val s = remember { MapScreenState(SettingsStore(context).load()) }
    // MapLibre is initialised before the MapView is constructed. Both happen inside one remember,
    // so they run once.
    val mapView = remember { MapLibre.getInstance(context); MapView(context) }
    var locationGranted by remember { mutableStateOf(hasLocationPermission(context)) }
    // The permission result overwrites locationGranted, which restarts the location effect keyed
    // on it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { locationGranted = it }
    // The last autocomplete job, kept so the next keystroke can cancel it.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    var showHud by remember { mutableStateOf(false) }

    // Moves the map to resumed when the view enters composition, and back through pause, stop and
    // destroy in reverse order when it leaves. Nothing else here calls these lifecycle methods.
    DisposableEffect(mapView) {
        mapView.onCreate(null)
        mapView.onStart()
        mapView.onResume()
        onDispose { mapView.onPause(); mapView.onStop(); mapView.onDestroy() }
    }
    // Keyed on Unit, so it runs once per composition lifetime. It receives the permission launcher
    // and the shared state holders.
    LaunchedEffect(Unit) {
        loadMapScreenState(
            app, context, permissionLauncher, mapView, s.bookmarks, s.recentSearches, s.mapRef,
            s.isNightMode, s.currentStyle, s.cachedTransitStops, s.showTransitStopDepartures, scope,
            s.isSelectingStartLocation, s.isOriginGps, s.startPlace, s.startQuery, s.selectedPlace,
            s.routes, s.transitItineraries, s.routePolylines, s.transitPolylines, s.currentProfile,
            s.isRouting, s.routeError, s.snackbarHostState, s.waypoints, s.arriveByTime,
            s.selectedRouteIndex, s.trafficFlowData, s.isNavigating, s.currentNavStepIndex,
            s.searchResults, s.destQuery, s.showNoGpsDialog, s.currentLocation, s.warnings
        )
    }
    // The relay is connected from the start: traffic, free spots and warnings come from it, and
    // what SharingMode covers goes to it only with Anonymous Relay.
    LaunchedEffect(Unit) { app.serverClient.connect() }
    // Keyed on the grant. A grant that arrives later restarts this effect and starts collecting;
    // while the grant is false, nothing is collected.
    LaunchedEffect(locationGranted) {
        if (locationGranted) locationUpdates(context).collect { loc ->
            s.currentLocation.value = loc
            // For example, a fix reporting 10 m/s stores 36.0.
            s.currentSpeed.doubleValue = loc.speed * 3.6
        }
    }
    // While navigating, every fix goes to the navigation collector.
    LaunchedEffect(s.isNavigating.value) {
        // Restarts whenever isNavigating changes. When it turns false, the collection is
        // cancelled. snapshotFlow emits the current location first, then each new value.
        if (s.isNavigating.value) snapshotFlow { s.currentLocation.value }.collect(
            NavigationLocationCollector(
                scope, s.routes, s.selectedRouteIndex, s.currentNavStepIndex, s.currentSpeed, s.arrivalTime,
                s.mapRef, s.isNavigating, s.routePolylines, s.transitPolylines, s.routeError, s.selectedPlace,
                s.isRerouting, context, app, s.currentProfile, s.waypoints, s.arriveByTime,
                TtsHelper.getInstance(context), s.trafficFlowData
            )
        )
    }
    // Keyed on the message text, so the same error set twice in a row is not shown again. A new
    // key cancels a snackbar that is still suspended.
    LaunchedEffect(s.routeError.value) { s.routeError.value?.let { s.snackbarHostState.showSnackbar(it) } }

    // Returns silently without a destination or without an origin; for example, GPS is chosen as
    // origin but there is no fix yet. Every control that changes a route input calls it after
    // writing that input.
    fun refetchRoutes() {
        val dest = s.selectedPlace.value ?: return
        val from = routeOrigin(s.isOriginGps, s.startPlace, s.currentLocation) ?: return
        fetchRoutes(
            scope, s.routes, s.transitItineraries, s.routePolylines, s.mapRef, s.transitPolylines,
            s.currentProfile, s.isRouting, s.routeError, app, context, s.snackbarHostState, s.waypoints,
            s.arriveByTime, s.selectedRouteIndex, s.trafficFlowData, s.isNavigating, s.currentNavStepIndex,
            from.first, from.second, dest
        )
    }

    // Three letters or more ask the POI provider; a shorter text clears the list.
    fun search(field: String, query: String) {
        // The start field is matched by START_FIELD. Every other field name writes to the
        // destination query.
        if (field == START_FIELD) s.startQuery.value = query else s.destQuery.value = query
        s.activeSearchField.value = field
        // Cancelled before the length check, so a pending request for "caf" cannot refill the list
        // after the text is cut back to "ca".
        searchJob?.cancel()
        if (query.length < 3) {
            s.searchResults.value = emptyList()
            return
        }
        searchJob = scope.launch {
            // Any failure of the provider leaves an empty list rather than an error.
            s.searchResults.value = try { app.getPoiProvider().autocomplete(query) } catch (e: Exception) { emptyList() }
        }
    }

    // Returns a row-drawing lambda, called as placeRows(list)(this, index) inside the LazyColumn
    // item scopes below.
    fun placeRows(places: List<Place>) = ItemContent(
        places, keyboardController, s.activeSearchField, scope, s.searchResults, s.routes,
        s.transitItineraries, s.selectedRouteIndex, s.isNavigating, s.isOriginGps, s.startPlace,
        s.startQuery, s.selectedPlace, s.destQuery, app, s.recentSearches, s.showNoGpsDialog,
        s.currentLocation, s.mapRef, s.routePolylines, s.transitPolylines, s.currentProfile,
        s.isRouting, s.routeError, context, s.snackbarHostState, s.waypoints, s.arriveByTime,
        s.trafficFlowData, s.currentNavStepIndex
    )

    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        MapLayers(app, s, scope)

        // The search card is hidden for the whole time navigation runs.
        if (!s.isNavigating.value) Card(Modifier.fillMaxWidth().padding(8.dp).align(Alignment.TopCenter)) {
            Column(Modifier.padding(8.dp)) {
                if (s.isOriginGps.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the location label switches the origin to the typed start field.
                        TextButton(onClick = { s.isOriginGps.value = false }) {
                            Icon(Icons.Filled.MyLocation, contentDescription = null)
                            Text(stringResource(R.string.your_location))
                        }
                        // Toggles the mode in which the start is picked on the map; the hint below
                        // is shown while it is on.
                        TextButton(onClick = { s.isSelectingStartLocation.value = !s.isSelectingStartLocation.value }) {
                            Text(stringResource(R.string.set_starting_location))
                        }
                    }
                } else {
                    OutlinedTextField(
                        value = s.startQuery.value,
                        onValueChange = { search(START_FIELD, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.start_point)) },
                        singleLine = true,
                        trailingIcon = {
                            Row {
                                IconButton(onClick = { s.isSelectingStartLocation.value = !s.isSelectingStartLocation.value }) {
                                    Icon(Icons.Filled.Place, contentDescription = stringResource(R.string.set_starting_location))
                                }
                                // Back to GPS: the typed start is dropped, then routes are fetched
                                // again from the fix.
                                IconButton(onClick = {
                                    s.isOriginGps.value = true
                                    s.startPlace.value = null
                                    s.startQuery.value = ""
                                    refetchRoutes()
                                }) { Icon(Icons.Filled.MyLocation, contentDescription = stringResource(R.string.your_location)) }
                            }
                        },
                    )
                }
                if (s.isSelectingStartLocation.value) {
                    Text(stringResource(R.string.set_start_hint), style = MaterialTheme.typography.bodySmall)
                }
                OutlinedTextField(
                    value = s.destQuery.value,
                    onValueChange = { search("destination", it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.search_destination_hint)) },
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = { showSettings = true }) {
                            Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings_title))
                        }
                    },
                )
                // Results from either field appear under the destination field, because both
                // fields fill this one list.
                val results = s.searchResults.value
                if (results.isNotEmpty()) {
                    // Search results take priority. Saved and recent places appear only when there
                    // are no results and the destination text is empty.
                    LazyColumn(Modifier.heightIn(max = 300.dp)) { items(results.size) { placeRows(results)(this, it) } }
                } else if (s.destQuery.value.isEmpty()) {
                    // An empty destination field offers the saved places and the recent searches.
                    val saved = s.bookmarks.value.map { Place(it.id, it.name, it.address, it.lat, it.lng) }
                    val recent = s.recentSearches.value.map { Place(it.id, it.name, it.address, it.lat, it.lng) }
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        if (saved.isNotEmpty()) {
                            item { Text(stringResource(R.string.saved_places), style = MaterialTheme.typography.labelMedium) }
                            items(saved.size) { placeRows(saved)(this, it) }
                        }
                        if (recent.isNotEmpty()) {
                            item { Text(stringResource(R.string.recent), style = MaterialTheme.typography.labelMedium) }
                            items(recent.size) { placeRows(recent)(this, it) }
                        }
                    }
                }
            }
        }

        // With an out-of-range index this is null. The screen then falls through to the route
        // card, even while isNavigating is true.
        val navRoute = s.routes.value.getOrNull(s.selectedRouteIndex.intValue)
        if (s.isNavigating.value && navRoute != null) {
            Column(Modifier.align(Alignment.BottomCenter)) {
                OutlinedButton(onClick = { showHud = true }, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(R.string.hud)) }
                DirectionsPanel(
                    route = navRoute,
                    onStopNavigation = {
                        // Navigation ends with its routes and their lines gone.
                        s.isNavigating.value = false
                        s.mapRef.value?.let { map -> clearLines(map, s.routePolylines, s.transitPolylines) }
                        s.routes.value = emptyList()
                        s.selectedPlace.value = null
                        s.destQuery.value = ""
                    },
                    onStartNavigation = {},
                    currentStepIndexState = s.currentNavStepIndex,
                    voiceGuidance = s.settings.value.voiceGuidance,
                )
            }
        } else if (s.selectedPlace.value != null) {
            // The route options card appears once a destination is chosen and navigation is not
            // showing.
            Card(Modifier.fillMaxWidth().padding(8.dp).align(Alignment.BottomCenter)) {
                Column(Modifier.padding(8.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The profile is written before refetchRoutes runs, because the fetch
                        // reads currentProfile.
                        VehicleProfile.entries.forEach { profile ->
                            FilterChip(
                                selected = s.currentProfile.value == profile,
                                onClick = { s.currentProfile.value = profile; refetchRoutes() },
                                label = { Text(stringResource(profile.labelResId)) },
                            )
                        }
                    }
                    if (s.isRouting.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text(stringResource(R.string.finding_routes), Modifier.padding(start = 8.dp))
                        }
                    }
                    val settings = s.settings.value
                    s.routes.value.forEachIndexed { i, route ->
                        ListItem(
                            headlineContent = { RouteSummaryText(route, i, settings.fuelConsumption, settings.fuelPrice)() },
                            leadingContent = { RadioButton(selected = s.selectedRouteIndex.intValue == i, onClick = null) },
                            modifier = Modifier.clickable {
                                // The index is passed to drawRoutes explicitly, so the redraw does
                                // not depend on reading the state back.
                                s.selectedRouteIndex.intValue = i
                                drawRoutes(s.routePolylines, s.mapRef, s.transitPolylines, context, s.trafficFlowData, s.routes.value, i)
                            },
                        )
                    }
                    s.transitItineraries.value.forEach { itinerary ->
                        ListItem(
                            headlineContent = { Text(stringResource(R.string.transit_summary, (itinerary.duration / 60).toInt(), itinerary.transfers)) },
                            supportingContent = {
                                Text(itinerary.legs.joinToString(" → ") { if (it.mode == "WALK") it.mode else "${it.routeShortName} ${it.headsign}".trim() })
                            },
                        )
                    }
                    // Shown numbered from 1. The close button removes that index and fetches
                    // routes again.
                    s.waypoints.value.forEachIndexed { i, stop ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${i + 1}. ${stop.name}", Modifier.weight(1f))
                            IconButton(onClick = {
                                s.waypoints.value = s.waypoints.value.filterIndexed { j, _ -> j != i }
                                refetchRoutes()
                            }) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.delete)) }
                        }
                    }
                    // The extra-stop search, opened and closed by the Add stop button.
                    if (s.showAddWaypointSearch.value) {
                        MapScreenSearchContent(
                            s.wpQuery, scope, s.wpSearchJob, app, s.wpSearching, s.wpResults, s.waypoints,
                            s.showAddWaypointSearch, s.selectedPlace, s.isOriginGps, s.startPlace, s.currentLocation,
                            s.routes, s.transitItineraries, s.routePolylines, s.mapRef, s.transitPolylines,
                            s.currentProfile, s.isRouting, s.routeError, context, s.snackbarHostState, s.arriveByTime,
                            s.selectedRouteIndex, s.trafficFlowData, s.isNavigating, s.currentNavStepIndex
                        )()
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (s.routes.value.isNotEmpty()) {
                            // Offered only when routes exist. The step index is reset before
                            // isNavigating flips, so the navigation effect starts from step 0.
                            Button(onClick = {
                                s.currentNavStepIndex.intValue = 0
                                s.isNavigating.value = true
                            }) { Text(stringResource(R.string.navigate)) }
                        }
                        OutlinedButton(onClick = { s.showAddWaypointSearch.value = !s.showAddWaypointSearch.value }) {
                            Text(stringResource(R.string.add_stop))
                        }
                        // The button label comes from ArriveByText, given a 24-hour formatter and
                        // the arrive-by state.
                        OutlinedButton(onClick = { showTimePicker = true }) { ArriveByText(SimpleDateFormat("HH:mm", Locale.getDefault()), s.arriveByTime)(this) }
                        // Without a selected place, the click does nothing.
                        OutlinedButton(onClick = {
                            val place = s.selectedPlace.value ?: return@OutlinedButton
                            scope.launch {
                                // Insert first, then reload the whole list, so the saved section
                                // shows the new bookmark.
                                val dao = app.database.bookmarkDao()
                                dao.insert(BookmarkEntity(place.id, place.name, place.address, place.lat, place.lng))
                                s.bookmarks.value = dao.getAll()
                            }
                        }) { Text(stringResource(R.string.save_place)) }
                    }
                }
            }
        }

        // Placed after the cards, so snackbars draw above them.
        SnackbarHost(s.snackbarHostState, Modifier.align(Alignment.BottomCenter))
        // The HUD needs both its own flag and active navigation; its close callback clears only
        // the flag.
        if (showHud && s.isNavigating.value) {
            HudScreen(s.currentSpeed.doubleValue, s.currentLocation.value, navRoute, s.currentNavStepIndex.intValue, s.arrivalTime.value) { showHud = false }
        }
    }

    if (s.showNoGpsDialog.value) {
        AlertDialog(
            onDismissRequest = { s.showNoGpsDialog.value = false },
            title = { Text(stringResource(R.string.no_gps_signal)) },
            text = { Text(stringResource(R.string.no_gps_body)) },
            confirmButton = { TextButton(onClick = { s.showNoGpsDialog.value = false }) { Text(stringResource(R.string.ok)) } },
        )
    }
    if (showTimePicker) {
        // Read again at each recomposition. It gives the picker's initial time, which is
        // remembered, and the "already passed" test on confirm.
        val now = Calendar.getInstance()
        val picker = rememberTimePickerState(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), is24Hour = true)
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            title = { Text(stringResource(R.string.arrive_by)) },
            text = { TimeInput(picker) },
            confirmButton = {
                TextButton(onClick = {
                    // The chosen time today, or tomorrow when it has already passed.
                    val at = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, picker.hour)
                        set(Calendar.MINUTE, picker.minute)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                        // If now is 18:30:20, picking 18:30 gives 18:30:00, which is before now,
                        // so the time moves to 18:30 tomorrow. Picking 07:15 at 18:30 gives 07:15
                        // tomorrow as well.
                        if (before(now)) add(Calendar.DAY_OF_MONTH, 1)
                    }
                    s.arriveByTime.value = at.timeInMillis
                    showTimePicker = false
                    refetchRoutes()
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { showTimePicker = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // On save, settings and night mode are updated together; currentProfile keeps its current
    // value.
    if (showSettings) {
        SettingsDialog(onDismiss = { showSettings = false }, onSaved = {
            s.settings.value = it
            s.isNightMode.value = it.nightMode
            showSettings = false
        })
    }
}
