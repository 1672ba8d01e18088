/*
 * Renders one row of a lazy list of places and wires a click on that row to a shared handler. The
 * constructor takes the list plus the map, search, routing and navigation state that the click
 * handler receives, and this class passes that state on unchanged without reading any of it. One
 * instance can serve every row, since the row is chosen by the index the list supplies.
 */
package com.dratara.nav.ui.map

import android.content.Context
import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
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

/**
 * Holds the caller's state holders themselves, so writes made through them by the click handler
 * reach every other reader of the same state.
 */
class ItemContent(
    private val items: List<Place>,
    private val keyboardController: SoftwareKeyboardController?,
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
) : @Composable (LazyItemScope, Int) -> Unit {
    // Matches the shape of a lazy list's indexed item content, a LazyItemScope receiver plus the
    // row position, so it can be passed wherever that function type is expected.
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items; the place is passed to the
        // headline, the click handler and the supporting text.
        val place = items[index]
        // Arguments to ItemClick are positional, so their order must follow its parameter list;
        // several here share a type, such as the MutableState<Boolean> flags and the
        // MutableState<Place?> places, and a swap among those would still compile.
        ListItem(
            headlineContent = { PlaceHeadline(place) },
            modifier = Modifier.clickable(
                onClick = ItemClick(
                    keyboardController, place, activeSearchField, scope, searchResults, routes,
                    transitItineraries, selectedRouteIndex, isNavigating, isOriginGps, startPlace,
                    startQuery, selectedPlace, destQuery, app, recentSearches, showNoGpsDialog,
                    currentLocation, mapRef, routePolylines, transitPolylines, currentProfile,
                    isRouting, routeError, context, snackbarHostState, waypoints, arriveByTime,
                    trafficFlowData, currentNavStepIndex
                )
            ),
            supportingContent = { PlaceSupporting(place) }
        )
    }
}
