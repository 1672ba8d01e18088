/*
 * Provides the rows of the search result lists and the click action that turns a chosen place into
 * the start or the destination of a route. ItemClick holds the screen's shared state holders. When
 * invoked, it either sets the origin and calls fetchRoutes itself or hands the place to
 * onSearchResult. START_FIELD is the value of activeSearchField that selects the first path.
 */
package com.dratara.nav.ui.map

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratara.nav.GpsApp
import com.dratara.nav.data.local.RecentSearchEntity
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.maps.MapLibreMap

/** A place row's headline: its name. */
@Composable
fun PlaceHeadline(place: Place) {
    Text(place.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A place row's second line: its address. */
@Composable
fun PlaceSupporting(place: Place) {
    Text(place.address, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** Spinner while a waypoint search runs, else a search icon. */
@Composable
internal fun WpSearchTrailingIcon(wpSearching: MutableState<Boolean>) {
    if (wpSearching.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(Icons.Filled.Search, contentDescription = null)
}

/**
 * Click on a search result row: in the start field the place becomes the route's origin (and
 * routes are fetched when a destination is chosen), anywhere else it is the destination.
 */
class ItemClick(
    private val keyboardController: SoftwareKeyboardController?,
    private val place: Place,
    private val activeSearchField: MutableState<String?>,
    private val scope: CoroutineScope,
    private val searchResults: MutableState<List<Place>>,
    private val routes: MutableState<List<Route>>,
    private val transitItineraries: MutableState<List<TransitItinerary>>,
    private val selectedRouteIndex: MutableIntState,
    private val isNavigating: MutableState<Boolean>,
    private val isOriginGps: MutableState<Boolean>,
    private val startPlace: MutableState<Place?>,
    private val startQuery: MutableState<String>,
    private val selectedPlace: MutableState<Place?>,
    private val destQuery: MutableState<String>,
    private val app: GpsApp,
    private val recentSearches: MutableState<List<RecentSearchEntity>>,
    private val showNoGpsDialog: MutableState<Boolean>,
    private val currentLocation: MutableState<Location?>,
    private val mapRef: MutableState<MapLibreMap?>,
    private val routePolylines: MutableState<List<Polyline>>,
    private val transitPolylines: MutableState<List<Polyline>>,
    private val currentProfile: MutableState<VehicleProfile>,
    private val isRouting: MutableState<Boolean>,
    private val routeError: MutableState<String?>,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val waypoints: MutableState<List<Place>>,
    private val arriveByTime: MutableState<Long?>,
    private val trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    private val currentNavStepIndex: MutableIntState
) : () -> Unit {
    // Implementing () -> Unit lets an ItemClick be passed wherever a click lambda is expected;
    // each row builds one for its own place.
    override fun invoke() {
        // The keyboard is hidden first on both paths; a null controller is skipped.
        keyboardController?.hide()
        // Any other value, null included, treats the place as the destination.
        if (activeSearchField.value == START_FIELD) {
            // Picking a start place turns the GPS origin off, fills the start field, and closes
            // the results and the field before routing, so routeOrigin then uses this place.
            isOriginGps.value = false
            startPlace.value = place
            startQuery.value = place.name
            searchResults.value = emptyList()
            activeSearchField.value = null
            // With no destination chosen yet, the origin is stored and no routes are requested.
            val dest = selectedPlace.value ?: return
            // Routes start at this place's own coordinates directly, without going through
            // routeOrigin.
            fetchRoutes(
                scope, routes, transitItineraries, routePolylines, mapRef, transitPolylines, currentProfile,
                isRouting, routeError, app, context, snackbarHostState, waypoints, arriveByTime,
                selectedRouteIndex, trafficFlowData, isNavigating, currentNavStepIndex, place.lat, place.lng, dest
            )
        } else {
            // On this path activeSearchField is left unchanged; onSearchResult picks the origin
            // itself through routeOrigin.
            onSearchResult(
                scope, searchResults, routes, transitItineraries, selectedRouteIndex, isNavigating,
                isOriginGps, startPlace, startQuery, selectedPlace, destQuery, app, recentSearches,
                showNoGpsDialog, currentLocation, mapRef, routePolylines, transitPolylines, currentProfile,
                isRouting, routeError, context, snackbarHostState, waypoints, arriveByTime,
                trafficFlowData, currentNavStepIndex, place
            )
        }
    }
}

/** activeSearchField's value while the start field is being searched. */
internal const val START_FIELD = "start"
