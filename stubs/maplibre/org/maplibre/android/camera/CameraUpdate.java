// Stand-in for MapLibre Android SDK's CameraUpdate (the real SDK needs a native GL renderer): a
// whole CameraPosition, or a target and an optional zoom laid over the current camera.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdate {
  private final CameraPosition position;
  private final LatLng target;
  private final Double zoom;

  CameraUpdate(CameraPosition position, LatLng target, Double zoom) {
    this.position = position;
    this.target = target;
    this.zoom = zoom;
  }

  // The camera after this update; MapLibreMap applies it at once.
  public CameraPosition applyTo(CameraPosition current) {
    if (position != null) return position;
    return new CameraPosition.Builder().target(target).zoom(zoom != null ? zoom : current.zoom)
        .bearing(current.bearing).tilt(current.tilt).build();
  }
}
