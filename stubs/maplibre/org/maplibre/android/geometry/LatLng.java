// Stand-in for MapLibre Android SDK's LatLng (the real SDK needs a native GL renderer).
package org.maplibre.android.geometry;

/**
 * No equals here, so equal coordinates are different objects; MapLibre's LatLng compares by value.
 */
public final class LatLng {
  private final double latitude;
  private final double longitude;

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() { return latitude; }

  public double getLongitude() { return longitude; }
}
