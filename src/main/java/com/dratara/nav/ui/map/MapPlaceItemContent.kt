/*
 * Renders one row of a LazyColumn of places and sends a tap on that row to placeClickHandler. The
 * class is itself a composable function that takes a LazyItemScope and an index, so it can be
 * passed where item content is expected. Its constructor holds the list, the shared state holders,
 * the coroutine scope, the map reference and the app objects. Each row passes all of them
 * unchanged to placeClickHandler, so a tap reads and writes the same state the rest of the screen
 * observes. Nothing is kept per row, and each call looks up its place by index.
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
import com.dratara.nav.GpsApp
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.maps.MapLibreMap

/**
 * LazyColumn row content for one place; a tap on the row goes to placeClickHandler.
 */
class MapPlaceItemContent(
    private val items: List<Place>,
    private val waypoints: MutableState<List<Place>>,
    private val showAddWaypointSearch: MutableState<Boolean>,
    private val selectedPlace: MutableState<Place?>,
    private val isOriginGps: MutableState<Boolean>,
    private val startPlace: MutableState<Place?>,
    private val currentLocation: MutableState<Location?>,
    private val scope: CoroutineScope,
    private val routes: MutableState<List<Route>>,
    private val transitItineraries: MutableState<List<TransitItinerary>>,
    private val routePolylines: MutableState<List<Polyline>>,
    private val mapRef: MutableState<MapLibreMap?>,
    private val transitPolylines: MutableState<List<Polyline>>,
    private val currentProfile: MutableState<VehicleProfile>,
    private val isRouting: MutableState<Boolean>,
    private val routeError: MutableState<String?>,
    private val app: GpsApp,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val arriveByTime: MutableState<Long?>,
    private val selectedRouteIndex: MutableIntState,
    private val trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    private val isNavigating: MutableState<Boolean>,
    private val currentNavStepIndex: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * The lazy list calls this with a row position, which must lie in 0 until items.size because
     * the lookup below indexes the list directly.
     */
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index past the end throws IndexOutOfBoundsException, so items must be the same list
        // the row count was taken from.
        val place = items[index]
        // placeClickHandler runs here during composition and again on each recomposition, and the
        // function it returns becomes onClick, so a tap only invokes that returned function.
        val clickableModifier = Modifier
            .clickable(
                onClick = placeClickHandler(
                    place = place,
                waypoints = waypoints,
                showAddWaypointSearch = showAddWaypointSearch,
                selectedPlace = selectedPlace,
                isOriginGps = isOriginGps,
                startPlace = startPlace,
                currentLocation = currentLocation,
                scope = scope,
                routes = routes,
                transitItineraries = transitItineraries,
                routePolylines = routePolylines,
                mapRef = mapRef,
                transitPolylines = transitPolylines,
                currentProfile = currentProfile,
                isRouting = isRouting,
                routeError = routeError,
                app = app,
                context = context,
                snackbarHostState = snackbarHostState,
                arriveByTime = arriveByTime,
                selectedRouteIndex = selectedRouteIndex,
                trafficFlowData = trafficFlowData,
                isNavigating = isNavigating,
                currentNavStepIndex = currentNavStepIndex
            ),
        )
        // The clickable modifier covers the whole ListItem, so a tap on the headline or on the
        // supporting text reaches the same handler.
        ListItem(
            headlineContent = { PlaceHeadline(place) },
            modifier = clickableModifier,
            supportingContent = { PlaceSupporting(place) },
        )
    }
}
