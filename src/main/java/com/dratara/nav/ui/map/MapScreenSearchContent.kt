/*
 * Shows a waypoint search field over a capped result list, with all state held in MutableState
 * objects handed in by the caller. Typing at least three characters starts an autocomplete
 * coroutine through the app's POI provider, which writes into wpResults and toggles wpSearching.
 * The result list is drawn from wpResults, and each row is delegated to MapPlaceItemContent along
 * with the routing, map and navigation state it receives.
 */
package com.dratara.nav.ui.map

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratara.nav.GpsApp
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.maps.MapLibreMap

// Inline search field and result list used when adding a waypoint
internal class MapScreenSearchContent(
    private val searchQuery: MutableState<String>,
    private val scope: CoroutineScope,
    private val wpSearchJob: MutableState<Job?>,
    private val app: GpsApp,
    private val wpSearching: MutableState<Boolean>,
    private val wpResults: MutableState<List<Place>>,
    private val waypoints: MutableState<List<Place>>,
    private val showAddWaypointSearch: MutableState<Boolean>,
    private val selectedPlace: MutableState<Place?>,
    private val isOriginGps: MutableState<Boolean>,
    private val startPlace: MutableState<Place?>,
    private val currentLocation: MutableState<Location?>,
    private val routes: MutableState<List<Route>>,
    private val transitItineraries: MutableState<List<TransitItinerary>>,
    private val routePolylines: MutableState<List<Polyline>>,
    private val mapRef: MutableState<MapLibreMap?>,
    private val transitPolylines: MutableState<List<Polyline>>,
    private val currentProfile: MutableState<VehicleProfile>,
    private val isRouting: MutableState<Boolean>,
    private val routeError: MutableState<String?>,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val arriveByTime: MutableState<Long?>,
    private val selectedRouteIndex: MutableIntState,
    private val trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    private val isNavigating: MutableState<Boolean>,
    private val currentNavStepIndex: MutableIntState
) {
    /**
     * The invoke operator lets a caller build the object and then call it like a composable, as in
     * MapScreenSearchContent(...)(). Because it reads searchQuery and wpResults, it recomposes
     * when either changes.
     */
    @Composable
    operator fun invoke() {
                Column(
                    modifier = Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Search field
                    val query = searchQuery.value
                    // The field only shows what searchQuery holds, so onValueChange must write the
                    // new text back before anything else, including for queries too short to
                    // search.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { q ->
                            searchQuery.value = q
                            if (q.length >= 3) {
                                // The previous search is asked to cancel before the new job is
                                // stored, so typing "caf" then "cafe" leaves only the "cafe" job
                                // in wpSearchJob.
                                wpSearchJob.value?.cancel()
                                wpSearchJob.value = scope.launch {
                                    val provider = app.getPoiProvider()
                                    // The busy flag is set inside the coroutine, so the trailing
                                    // icon reflects a search that has actually started running.
                                    wpSearching.value = true
                                    try {
                                        val places = provider.autocomplete(q)
                                        wpResults.value = places
                                    } catch (e: Exception) {
                                        // Any exception from the provider clears the list, so
                                        // results from an earlier query are never left showing
                                        // beside a failed one.
                                        wpResults.value = emptyList()
                                    } finally {
                                        // The flag is reset in finally so it drops after success,
                                        // failure or cancellation alike.
                                        wpSearching.value = false
                                    }
                                }
                            } else {
                                // Below three characters the list is cleared and a job launched
                                // for a longer query is cancelled, so it can't fill wpResults
                                // after the text was shortened.
                                wpSearchJob.value?.cancel()
                                wpResults.value = emptyList()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search place") },
                        trailingIcon = { WpSearchTrailingIcon(wpSearching) },
                        singleLine = true
                    )
                    Spacer(Modifier.height(4.dp))
                    // Search results
                    if (wpResults.value.isNotEmpty()) {
                        // The list is capped at 250dp inside the 400dp column, so the field and
                        // spacer above it keep their room while long result sets scroll.
                        LazyColumn(modifier = Modifier.heightIn(max = 250.dp)) {
                            // The list is read once, so the item count and the list handed to each
                            // row come from the same value.
                            val items = wpResults.value
                            // Each row gets the full list plus its index and runs in the
                            // LazyItemScope receiver passed as this.
                            items(items.size) { index ->
                                MapPlaceItemContent(items, waypoints, showAddWaypointSearch, selectedPlace, isOriginGps, startPlace, currentLocation, scope, routes, transitItineraries, routePolylines, mapRef, transitPolylines, currentProfile, isRouting, routeError, app, context, snackbarHostState, arriveByTime, selectedRouteIndex, trafficFlowData, isNavigating, currentNavStepIndex)(this, index)
                            }
                        }
                    }
                }
    }
}
