package com.dratara.nav.util

/**
 * A region kept for offline use: its bounds, zoom range and tile counts.
 */
data class OfflineRegion(
    val name: String,
    val minLat: Double,
    val minLng: Double,
    val maxLat: Double,
    val maxLng: Double,
    val minZoom: Int,
    val maxZoom: Int,
    val downloadedTiles: Int,
    val totalTiles: Int
)
