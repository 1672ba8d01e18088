// Stand-in for MapLibre Android SDK's CameraUpdateFactory (the real SDK needs a native GL renderer).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) { return new CameraUpdate(null, latLng, zoom); }

  public static CameraUpdate newCameraPosition(CameraPosition position) { return new CameraUpdate(position, null, null); }
}
