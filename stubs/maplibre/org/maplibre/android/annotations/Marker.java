// Stand-in for MapLibre Android SDK's Marker (the real SDK needs a native GL renderer): the
// options it was added with.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class Marker {
  private final LatLng position;
  private final String title;
  private final String snippet;
  private final Icon icon;

  public Marker(MarkerOptions options) {
    position = options.position;
    title = options.title;
    snippet = options.snippet;
    icon = options.icon;
  }

  public LatLng getPosition() { return position; }

  public String getTitle() { return title; }

  public String getSnippet() { return snippet; }

  public Icon getIcon() { return icon; }
}
