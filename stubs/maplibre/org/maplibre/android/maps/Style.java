// Stand-in for MapLibre Android SDK's Style (the real SDK needs a native GL renderer): the style
// URI and the added layers are kept in a list; nothing is fetched.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.style.layers.Layer;

public final class Style {
  private final String uri;
  private final List<Layer> layers = new ArrayList<>();

  Style(String uri) { this.uri = uri; }

  public String getUri() { return uri; }

  public void addLayer(Layer layer) { layers.add(layer); }

  public Layer getLayer(String id) {
    for (Layer layer : layers) if (layer.getId().equals(id)) return layer;
    return null;
  }

  public List<Layer> getLayers() { return layers; }

  public boolean removeLayer(String id) { return layers.removeIf(l -> l.getId().equals(id)); }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    private String uri;

    public Builder fromUri(String uri) {
      this.uri = uri;
      return this;
    }

    public String getUri() { return uri; }
  }
}
