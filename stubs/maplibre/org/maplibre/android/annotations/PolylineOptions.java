// Stand-in for MapLibre Android SDK's PolylineOptions (the real SDK needs a native GL renderer).
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.maplibre.android.geometry.LatLng;

public final class PolylineOptions {
  final List<LatLng> points = new ArrayList<>();

  public PolylineOptions add(LatLng... points) {
    Collections.addAll(this.points, points);
    return this;
  }

  public PolylineOptions addAll(Iterable<LatLng> points) {
    for (LatLng point : points) this.points.add(point);
    return this;
  }

  /**
   * Colour and width are dropped here; MapLibre keeps them on the line.
   */
  public PolylineOptions color(int color) { return this; }

  public PolylineOptions width(float width) { return this; }
}
