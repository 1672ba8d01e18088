// Stand-in for MapLibre Android SDK's MapLibre (the real one loads the native GL renderer): a
// plain singleton with nothing to set up.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
  private static MapLibre instance;

  private MapLibre() {}

  public static synchronized MapLibre getInstance(Context context) {
    if (instance == null) instance = new MapLibre();
    return instance;
  }
}
