// Stand-in for MapLibre Android SDK's Layer (the real SDK needs a native GL renderer).
package org.maplibre.android.style.layers;

public abstract class Layer {}
