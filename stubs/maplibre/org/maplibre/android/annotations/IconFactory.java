// Stand-in for MapLibre Android SDK's IconFactory (the real SDK needs a native GL renderer).
package org.maplibre.android.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconFactory {
  private final Context context;

  private IconFactory(Context context) { this.context = context; }

  public static IconFactory getInstance(Context context) { return new IconFactory(context.getApplicationContext()); }

  public Icon fromBitmap(Bitmap bitmap) { return new Icon(bitmap); }

  // Any drawable (vector or shape too) is drawn into a bitmap of its own size, at least 1x1.
  public Icon fromResource(int resId) {
    Drawable drawable = context.getDrawable(resId);
    int w = Math.max(1, drawable.getIntrinsicWidth());
    int h = Math.max(1, drawable.getIntrinsicHeight());
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    drawable.setBounds(0, 0, w, h);
    drawable.draw(new Canvas(bitmap));
    return new Icon(bitmap);
  }
}
