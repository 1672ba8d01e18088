// Stand-in for MapLibre Android SDK's Polyline (the real SDK needs a native GL renderer): the
// points it was added with.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.geometry.LatLng;

public final class Polyline {
  private final List<LatLng> points;

  public Polyline(PolylineOptions options) { points = new ArrayList<>(options.points); }

  public List<LatLng> getPoints() { return points; }
}
