// Stand-in for MapLibre Android SDK's Polyline (the real SDK needs a native GL renderer): the
// options it was added with.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.geometry.LatLng;

public final class Polyline {
  private final List<LatLng> points;
  private final int color;
  private final float width;

  public Polyline(PolylineOptions options) {
    points = new ArrayList<>(options.points);
    color = options.color;
    width = options.width;
  }

  public List<LatLng> getPoints() { return points; }

  public int getColor() { return color; }

  public float getWidth() { return width; }
}
