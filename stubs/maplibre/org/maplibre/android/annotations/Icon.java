// Stand-in for MapLibre Android SDK's Icon (the real SDK needs a native GL renderer): it holds the
// marker's bitmap.
package org.maplibre.android.annotations;

import android.graphics.Bitmap;

public final class Icon {
  private final Bitmap bitmap;

  Icon(Bitmap bitmap) { this.bitmap = bitmap; }
}
