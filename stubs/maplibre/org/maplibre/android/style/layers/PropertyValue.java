// Stand-in for MapLibre Android SDK's PropertyValue (the real SDK needs a native GL renderer).
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
  public final String name;
  public final T value;

  public PropertyValue(String name, T value) {
    this.name = name;
    this.value = value;
  }
}
