package com.dratara.nav.ui.map

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dratara.nav.GpsApp
import com.dratara.nav.MainActivity
import com.dratara.nav.model.AppSettings
import com.dratara.nav.util.SettingsStore
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/**
 * The app started past onboarding on its map screen, with its endpoints on the stand-in servers,
 * location granted and GPS at a fix (the museum north of Omonia unless given); seed runs on the
 * servers before the app starts.
 */
class MapScreenHarness(
    private val rule: ComposeTestRule,
    settings: AppSettings = AppSettings(hasSeenWelcome = true),
    fix: LatLng? = LatLng(37.989, 23.7329),
    seed: StubServers.() -> Unit = {},
) : Closeable {
    val app = ApplicationProvider.getApplicationContext<GpsApp>()
    // Built before the init block runs, so the seeded servers are in place before the activity is
    // launched there.
    val servers = StubServers().apply { pointAppAt(app); seed() }
    private val locationManager = app.getSystemService(LocationManager::class.java)
    val scenario: ActivityScenario<MainActivity>

    init {
        // Saved ahead of the launch so the app's first screen already reads these settings.
        SettingsStore(app).save(settings)
        // Permission, provider and fix all come before the launch; a null fix leaves GPS enabled
        // but without any location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fix?.let { fix(it.latitude, it.longitude) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The map is set up (listeners in place) once loadMapScreenState has put its camera at zoom 5.
        rule.waitUntil(10_000) { map.cameraPosition.zoom == 5.0 }
    }

    fun fix(lat: Double, lng: Double, speedMs: Float = 0f) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; speed = speedMs; accuracy = 5f
            // Accuracy, wall time and elapsed realtime are all set, which is what
            // Location.isComplete() asks for.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Robolectric queues location callbacks on the main looper; idling it delivers the fix
        // before Compose is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    val mapView: MapView get() {
        var found: MapView? = null
        scenario.onActivity { found = find(it.window.decorView) }
        // Throws when the window holds no MapView.
        return found!!
    }

    val map: MapLibreMap get() {
        var map: MapLibreMap? = null
        // Works only because getMapAsync calls back before returning; a deferred callback would
        // leave map null and !! would throw.
        mapView.getMapAsync { map = it }
        return map!!
    }

    /** A tap on the map at this point, the camera centred on it. */
    fun tapMap(point: LatLng) {
        val view = mapView
        // With the camera on the point, a tap at the view's centre maps back to it whatever the
        // view's size. A marker within the tap radius takes the tap instead.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16.0))
        val x = view.width / 2f
        val y = view.height / 2f
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Same x and y on both events, so the move stays within touch slop and counts as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        rule.waitForIdle()
    }

    // Throws on timeout rather than returning false.
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The database outlives the app between tests: it is emptied for the next one. */
    override fun close() {
        // Activity first, then servers, then database, so the app is gone before what it talks to
        // is shut or emptied.
        scenario.close()
        servers.close()
        runBlocking(Dispatchers.IO) { app.database.clearAllTables() }
    }

    // Depth-first; the first MapView found wins.
    private fun find(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
