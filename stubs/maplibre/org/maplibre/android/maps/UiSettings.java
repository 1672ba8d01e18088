// Stand-in for MapLibre Android SDK's UiSettings (the real SDK needs a native GL renderer): the
// switches are only kept.
package org.maplibre.android.maps;

public final class UiSettings {
  private boolean attributionEnabled = true;
  private boolean logoEnabled = true;

  UiSettings() {}

  public boolean isAttributionEnabled() { return attributionEnabled; }

  public void setAttributionEnabled(boolean enabled) { attributionEnabled = enabled; }

  public boolean isLogoEnabled() { return logoEnabled; }

  public void setLogoEnabled(boolean enabled) { logoEnabled = enabled; }
}
