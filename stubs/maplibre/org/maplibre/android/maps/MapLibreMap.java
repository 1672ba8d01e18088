// Stand-in for MapLibre Android SDK's MapLibreMap (the real one drives a native GL renderer): the
// camera, markers, polylines and listeners are kept in plain fields; MapView calls the
// listeners on a tap.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
  private final UiSettings uiSettings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private final List<Polyline> polylines = new ArrayList<>();
  final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
  OnMarkerClickListener markerClickListener;
  OnInfoWindowClickListener infoWindowClickListener;
  // The marker whose info window is open.
  Marker selectedMarker;
  private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(1).build();

  MapLibreMap() {}

  // The style counts as loaded at once.
  public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
    callback.onStyleLoaded(new Style());
  }

  public UiSettings getUiSettings() { return uiSettings; }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

  public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

  public void addOnMapClickListener(OnMapClickListener listener) { mapClickListeners.add(listener); }

  /**
   * Both animateCamera overloads ignore any duration and jump straight to the new camera through
   * moveCamera. MapLibre instead moves the camera over the animation, so here getCameraPosition
   * reads the final position at once.
   */
  public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

  public void animateCamera(CameraUpdate update) { moveCamera(update); }

  public void moveCamera(CameraUpdate update) { camera = update.applyTo(camera); }

  public CameraPosition getCameraPosition() { return camera; }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options);
    markers.add(marker);
    return marker;
  }

  public void removeMarker(Marker marker) {
    markers.remove(marker);
    if (marker == selectedMarker) selectedMarker = null;
  }

  public List<Marker> getMarkers() { return markers; }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline polyline = new Polyline(options);
    polylines.add(polyline);
    return polyline;
  }

  public void removePolyline(Polyline polyline) { polylines.remove(polyline); }

  public List<Polyline> getPolylines() { return polylines; }

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface OnInfoWindowClickListener {
    boolean onInfoWindowClick(Marker marker);
  }
}
