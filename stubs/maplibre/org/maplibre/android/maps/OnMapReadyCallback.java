// Stand-in for MapLibre Android SDK's OnMapReadyCallback (the real SDK needs a native GL renderer).
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
  void onMapReady(MapLibreMap map);
}
