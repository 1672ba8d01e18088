// Stand-in for MapLibre Android SDK's MapView (the real one needs a native GL renderer): it draws
// only a plain background and turns a tap into the map's marker, info window and map click
// callbacks, placing the tap by Web Mercator (512-pixel tiles times the display density, camera
// target at the view's centre, bearing and tilt ignored).
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class MapView extends FrameLayout {
  private final MapLibreMap map = new MapLibreMap();
  private float downX;
  private float downY;

  public MapView(Context context) {
    super(context);
    setBackgroundColor(0xFFF2EFE9);
  }

  /**
   * The callback runs here inside the call; MapLibre calls back later, once the map is ready.
   */
  public void getMapAsync(OnMapReadyCallback callback) { callback.onMapReady(map); }

  public void onCreate(Bundle savedInstanceState) {}

  public void onStart() {}

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onDestroy() {}

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = event.getX();
      downY = event.getY();
    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
        && Math.hypot(event.getX() - downX, event.getY() - downY)
            <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
      tap(event.getX(), event.getY());
    }
    return true;
  }

  private void tap(float x, float y) {
    float density = getResources().getDisplayMetrics().density;
    CameraPosition camera = map.getCameraPosition();
    double world = 512 * density * Math.pow(2, camera.zoom);
    double[] centre = toWorld(camera.target, world);
    double left = centre[0] - getWidth() / 2.0;
    double top = centre[1] - getHeight() / 2.0;
    Marker nearest = null;
    double best = 24 * density;
    for (Marker marker : map.getMarkers()) {
      double[] p = toWorld(marker.getPosition(), world);
      double d = Math.hypot(p[0] - left - x, p[1] - top - y);
      if (d <= best) {
        best = d;
        nearest = marker;
      }
    }
    if (nearest != null) {
      if (map.markerClickListener != null && map.markerClickListener.onMarkerClick(nearest)) return;
      // Default marker handling: a tap opens the marker's info window (drawn nowhere here), and a
      // tap on the marker while its window is open clicks the window.
      if (nearest == map.selectedMarker && map.infoWindowClickListener != null) {
        map.infoWindowClickListener.onInfoWindowClick(nearest);
      }
      map.selectedMarker = nearest;
      return;
    }
    map.selectedMarker = null;
    double mercY = Math.PI * (1 - 2 * (top + y) / world);
    LatLng point = new LatLng(Math.toDegrees(Math.atan(Math.sinh(mercY))), (left + x) / world * 360 - 180);
    for (MapLibreMap.OnMapClickListener listener : map.mapClickListeners) {
      if (listener.onMapClick(point)) return;
    }
  }

  private static double[] toWorld(LatLng p, double world) {
    double lat = Math.toRadians(p.getLatitude());
    return new double[] {
      (p.getLongitude() + 180) / 360 * world,
      (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world
    };
  }
}
