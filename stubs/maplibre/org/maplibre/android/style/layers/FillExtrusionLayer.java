// Stand-in for MapLibre Android SDK's FillExtrusionLayer (the real SDK needs a native GL
// renderer): its settings are only kept.
package org.maplibre.android.style.layers;

public final class FillExtrusionLayer extends Layer {
  private final String id;
  private final String sourceId;
  private String sourceLayer;
  private float minZoom;
  private PropertyValue<?>[] properties = new PropertyValue<?>[0];

  public FillExtrusionLayer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  @Override
  public String getId() { return id; }

  public String getSourceId() { return sourceId; }

  public String getSourceLayer() { return sourceLayer; }

  public void setSourceLayer(String sourceLayer) { this.sourceLayer = sourceLayer; }

  public float getMinZoom() { return minZoom; }

  public void setMinZoom(float minZoom) { this.minZoom = minZoom; }

  public void setProperties(PropertyValue<?>... properties) { this.properties = properties; }

  public PropertyValue<?>[] getProperties() { return properties; }
}
