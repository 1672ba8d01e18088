// Stand-in for MapLibre Android SDK's CameraPosition (the real SDK needs a native GL renderer).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
  public final LatLng target;
  public final double zoom;
  public final double bearing;
  public final double tilt;

  /**
   * Private here, so only the Builder makes positions. MapLibre's CameraPosition also has public
   * constructors.
   */
  private CameraPosition(LatLng target, double zoom, double bearing, double tilt) {
    this.target = target;
    this.zoom = zoom;
    this.bearing = bearing;
    this.tilt = tilt;
  }

  public static class Builder {
    private LatLng target;
    private double zoom;
    private double bearing;
    private double tilt;

    public Builder target(LatLng target) {
      this.target = target;
      return this;
    }

    public Builder zoom(double zoom) {
      this.zoom = zoom;
      return this;
    }

    public Builder bearing(double bearing) {
      this.bearing = bearing;
      return this;
    }

    public Builder tilt(double tilt) {
      this.tilt = tilt;
      return this;
    }

    public CameraPosition build() { return new CameraPosition(target, zoom, bearing, tilt); }
  }
}
