// Stand-in for MapLibre Android SDK's Expression (the real SDK needs a native GL renderer): only
// the "get" of a feature attribute.
package org.maplibre.android.style.expressions;

public final class Expression {
  private final String key;

  private Expression(String key) { this.key = key; }

  public static Expression get(String key) { return new Expression(key); }

  @Override
  public String toString() { return "[\"get\",\"" + key + "\"]"; }
}
