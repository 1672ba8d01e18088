// Stand-in for MapLibre Android SDK's MarkerOptions (the real SDK needs a native GL renderer).
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class MarkerOptions {
  LatLng position;
  String title;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions title(String title) {
    this.title = title;
    return this;
  }

  /**
   * Snippet and icon are dropped here; MapLibre's options keep them.
   */
  public MarkerOptions snippet(String snippet) { return this; }

  public MarkerOptions icon(Icon icon) { return this; }
}
