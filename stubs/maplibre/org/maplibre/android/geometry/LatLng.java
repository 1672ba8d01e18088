// Stand-in for MapLibre Android SDK's LatLng (the real SDK needs a native GL renderer).
package org.maplibre.android.geometry;

public final class LatLng {
  private final double latitude;
  private final double longitude;

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() { return latitude; }

  public double getLongitude() { return longitude; }

  @Override
  public boolean equals(Object o) {
    return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
  }

  @Override
  public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }
}
