// Stand-in for MapLibre Android SDK's Style (the real SDK needs a native GL renderer): nothing is
// fetched, and added layers draw nothing.
package org.maplibre.android.maps;

import org.maplibre.android.style.layers.Layer;

public final class Style {
  Style() {}

  public void addLayer(Layer layer) {}

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    public Builder fromUri(String uri) { return this; }
  }
}
