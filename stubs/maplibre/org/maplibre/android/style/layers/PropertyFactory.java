// Stand-in for MapLibre Android SDK's PropertyFactory (the real SDK needs a native GL renderer):
// each call names the style property it sets.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
  private PropertyFactory() {}

  public static PropertyValue<String> fillExtrusionColor(String value) { return new PropertyValue<>("fill-extrusion-color", value); }

  public static PropertyValue<Expression> fillExtrusionHeight(Expression value) { return new PropertyValue<>("fill-extrusion-height", value); }

  public static PropertyValue<Expression> fillExtrusionBase(Expression value) { return new PropertyValue<>("fill-extrusion-base", value); }

  public static PropertyValue<Float> fillExtrusionOpacity(Float value) { return new PropertyValue<>("fill-extrusion-opacity", value); }
}
