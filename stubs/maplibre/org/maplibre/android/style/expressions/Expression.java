// Stand-in for MapLibre Android SDK's Expression (the real SDK needs a native GL renderer): only
// the "get" of a feature attribute, which nothing here evaluates.
package org.maplibre.android.style.expressions;

public final class Expression {
  private Expression() {}

  /**
   * The key is dropped here, unlike MapLibre, which keeps it.
   */
  public static Expression get(String key) { return new Expression(); }
}
