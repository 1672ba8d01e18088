package com.dratara.nav.model

/**
 * A traffic restriction zone.
 */
data class RestrictionZone(
    val id: String,
    val name: String,
    val type: RestrictionType,
    val ruleSummary: String,
    val polygon: List<List<Double>>,
    val conditional: String = "",
    val requiredEmissionClass: String? = null,
    val activeHours: String = "",           // human-readable active hours
    val exemptions: List<String> = emptyList()
)
