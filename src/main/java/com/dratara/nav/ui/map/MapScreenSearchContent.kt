package com.dratara.nav.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Inline search field and result list used when adding a waypoint
internal class MapScreenSearchContent(
    private val searchQuery: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val wpSearchJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val app: com.dratara.nav.GpsApp,
    private val wpSearching: androidx.compose.runtime.MutableState<Boolean>,
    private val wpResults: androidx.compose.runtime.MutableState<List<com.dratara.nav.model.Place>>,
    private val waypoints: androidx.compose.runtime.MutableState<List<com.dratara.nav.model.Place>>,
    private val showAddWaypointSearch: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedPlace: androidx.compose.runtime.MutableState<com.dratara.nav.model.Place?>,
    private val isOriginGps: androidx.compose.runtime.MutableState<Boolean>,
    private val startPlace: androidx.compose.runtime.MutableState<com.dratara.nav.model.Place?>,
    private val currentLocation: androidx.compose.runtime.MutableState<android.location.Location?>,
    private val routes: androidx.compose.runtime.MutableState<List<com.dratara.nav.model.Route>>,
    private val transitItineraries: androidx.compose.runtime.MutableState<List<com.dratara.nav.model.TransitItinerary>>,
    private val routePolylines: androidx.compose.runtime.MutableState<List<org.maplibre.android.annotations.Polyline>>,
    private val mapRef: androidx.compose.runtime.MutableState<org.maplibre.android.maps.MapLibreMap?>,
    private val transitPolylines: androidx.compose.runtime.MutableState<List<org.maplibre.android.annotations.Polyline>>,
    private val currentProfile: androidx.compose.runtime.MutableState<com.dratara.nav.model.VehicleProfile>,
    private val isRouting: androidx.compose.runtime.MutableState<Boolean>,
    private val routeError: androidx.compose.runtime.MutableState<String?>,
    private val context: android.content.Context,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val arriveByTime: androidx.compose.runtime.MutableState<Long?>,
    private val selectedRouteIndex: androidx.compose.runtime.MutableIntState,
    private val trafficFlowData: androidx.compose.runtime.MutableState<List<com.dratara.nav.model.TrafficFlowMeasurement>>,
    private val isNavigating: androidx.compose.runtime.MutableState<Boolean>,
    private val currentNavStepIndex: androidx.compose.runtime.MutableIntState
) {
    @Composable
    operator fun invoke() {
                Column(
                    modifier = Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Search field
                    val query = searchQuery.value
                    OutlinedTextField(
                        value = query,
                        onValueChange = { q ->
                            searchQuery.value = q
                            if (q.length >= 3) {
                                // Cancelling the previous job first means only the latest query's
                                // search can still write wpResults, so slower replies to earlier
                                // keystrokes cannot overwrite newer results once cancellation
                                // takes effect.
                                wpSearchJob.value?.cancel()
                                // The job is kept in shared state so the next keystroke can find
                                // and cancel it.
                                wpSearchJob.value = scope.launch {
                                    val provider = app.getPoiProvider()
                                    wpSearching.value = true
                                    try {
                                        // A failed lookup clears the list instead of leaving
                                        // results from an older query on screen. A cancelled job
                                        // throws CancellationException, which this catch also
                                        // takes, so cancellation clears wpResults too.
                                        val places = provider.autocomplete(q)
                                        wpResults.value = places
                                    } catch (e: Exception) {
                                        wpResults.value = emptyList()
                                    } finally {
                                        // The flag is reset on success, failure and cancellation
                                        // alike. A cancelled job resetting it can briefly hide the
                                        // indicator while the newer search it was replaced by is
                                        // still running.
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
                        // Capped at 250dp so the field and spacer stay within the column's 400dp
                        // limit; longer lists scroll.
                        LazyColumn(modifier = Modifier.heightIn(max = 250.dp)) {
                            // The list is read once here so every item in this pass indexes the
                            // same snapshot, even if wpResults is replaced meanwhile.
                            val items = wpResults.value
                            // Items are keyed by position only, so a new result list reuses rows
                            // by index.
                            items(items.size) { index ->
                                MapPlaceItemContent(items, waypoints, showAddWaypointSearch, selectedPlace, isOriginGps, startPlace, currentLocation, scope, routes, transitItineraries, routePolylines, mapRef, transitPolylines, currentProfile, isRouting, routeError, app, context, snackbarHostState, arriveByTime, selectedRouteIndex, trafficFlowData, isNavigating, currentNavStepIndex)(this, index)
                            }
                        }
                    }
                }
    }
}
