/*
 * Enumerates road warning kinds, each with a label resource and an emoji icon, and parses strings
 * back into entries.
 */
package com.dratara.nav.model

import com.dratara.nav.R

enum class WarningType(val labelResId: Int, val icon: String) {
    BUMP(R.string.warning_type_bump, "💥"),
    POTHOLE(R.string.warning_type_pothole, "🕳"),
    HAZARD(R.string.warning_type_hazard, "⚠"),
    POLICE(R.string.warning_type_police, "🚓"),
    ACCIDENT(R.string.warning_type_accident, "🚨"),
    ROADWORKS(R.string.warning_type_roadworks, "🚧"),
    CLOSURE(R.string.warning_type_closure, "\ud83d\udeed"),
    CONSTRUCTION(R.string.warning_type_construction, "🏗"),
    TRAFFIC_SIGNAL(R.string.warning_type_traffic_signal, "🚦"),
    CROSSWALK(R.string.warning_type_crosswalk, "🚸"),
    /**
     * TRAFFIC_CALMING and SPEED_BUMP share the bump label resource and the same icon.
     */
    TRAFFIC_CALMING(R.string.warning_type_bump, "〰"),
    SPEED_BUMP(R.string.warning_type_bump, "〰"),
    STOP_SIGN(R.string.warning_type_stop_sign, "🛑"),
    OSM_HAZARD(R.string.warning_type_hazard, "⚠");

    /**
     * Built from the enum name, not the resource: TRAFFIC_SIGNAL becomes "Traffic_signal", keeping
     * the underscore.
     */
    val label: String get() = name.lowercase().replaceFirstChar { it.uppercase() }

    companion object {
        /**
         * Case-sensitive match on name or derived label; for example "pothole" matches neither and
         * falls back to HAZARD.
         */
        fun fromString(s: String): WarningType = entries.firstOrNull { it.name == s || it.label == s } ?: HAZARD
    }
}
