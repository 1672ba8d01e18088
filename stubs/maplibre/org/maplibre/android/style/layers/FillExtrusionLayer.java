// Stand-in for MapLibre Android SDK's FillExtrusionLayer (the real SDK needs a native GL
// renderer): its settings are only kept.
package org.maplibre.android.style.layers;

public final class FillExtrusionLayer extends Layer {
  private String sourceLayer;
  private float minZoom;

  /**
   * id and sourceId are dropped, unlike MapLibre.
   */
  public FillExtrusionLayer(String id, String sourceId) {}

  public String getSourceLayer() { return sourceLayer; }

  public void setSourceLayer(String sourceLayer) { this.sourceLayer = sourceLayer; }

  public float getMinZoom() { return minZoom; }

  public void setMinZoom(float minZoom) { this.minZoom = minZoom; }

  public void setProperties(PropertyValue<?>... properties) {}
}
