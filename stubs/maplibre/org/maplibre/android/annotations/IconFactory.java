// Stand-in for MapLibre Android SDK's IconFactory (the real SDK needs a native GL renderer).
package org.maplibre.android.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
  private IconFactory() {}

  /**
   * A new factory on each call here; MapLibre returns one shared instance.
   */
  public static IconFactory getInstance(Context context) { return new IconFactory(); }

  public Icon fromBitmap(Bitmap bitmap) { return new Icon(bitmap); }
}
