// Stand-in for MapLibre Android SDK's Marker (the real SDK needs a native GL renderer): the
// options it was added with.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class Marker {
  private final LatLng position;
  private final String title;

  public Marker(MarkerOptions options) {
    position = options.position;
    title = options.title;
  }

  public LatLng getPosition() { return position; }

  public String getTitle() { return title; }
}
