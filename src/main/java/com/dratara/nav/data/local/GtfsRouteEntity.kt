/*
 * Room row for one route within a feed, with display names, vehicle type, colors and agency name.
 */
package com.dratara.nav.data.local

import androidx.room.Entity

/**
 * Keyed on routeId plus feedId, so the same routeId can exist once in each feed.
 */
@Entity(tableName = "gtfs_routes", primaryKeys = ["routeId", "feedId"])
data class GtfsRouteEntity(
    val routeId: String,
    val routeShortName: String = "",
    val routeLongName: String = "",
    val routeType: Int = 3,          // 0=tram, 1=metro, 2=rail, 3=bus, 4=ferry
    val routeColor: String = "000000",
    val routeTextColor: String = "FFFFFF",
    val agencyName: String = "",
    val feedId: String
)
