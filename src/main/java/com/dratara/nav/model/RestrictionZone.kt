/*
 * Describes restriction zones and decides, per zone type, whether a plate may enter, returning OK
 * or RESTRICTED with a reason. checkPlateRestriction combines the zone's type,
 * requiredEmissionClass and exemptions with the plate's fields; polygon and activeHours are not
 * read. The odd-even outcome also depends on the device's current date.
 */
package com.dratara.nav.model

import java.util.Calendar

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

fun checkPlateRestriction(plate: PlateInfo, zone: RestrictionZone): RestrictionCheckResult {
    return when (zone.type) {
        RestrictionType.EMISSION_CLASS -> {
            if (plate.emissionClass.isBlank()) return RestrictionCheckResult.OK
            val required = zone.requiredEmissionClass ?: return RestrictionCheckResult.OK
            val emissionNumbers = mapOf("euro_1" to 1, "euro_2" to 2, "euro_3" to 3, "euro_4" to 4, "euro_5" to 5, "euro_6" to 6, "euro_7" to 7)
            // Names outside euro_1..euro_7 map to 0, so plate euro_4 against required euro_5 gives
            // 4 < 5, RESTRICTED; an unrecognised required class maps to 0 and always passes.
            val plateLevel = emissionNumbers[plate.emissionClass] ?: 0
            val requiredLevel = emissionNumbers[required] ?: 0
            if (plateLevel < requiredLevel)
                RestrictionCheckResult.RESTRICTED("Vehicle emission class ${plate.emissionClass} below required $required")
            else
                RestrictionCheckResult.OK
        }
        RestrictionType.ODD_EVEN -> {
            if (plate.isElectric || plate.isHybrid) return RestrictionCheckResult.OK
            // Parity of the current day of month decides which plates may drive
            val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            val isOdd = today % 2 == 1
            // Example: day 15 is odd, so an even plate is restricted and an odd one passes.
            if ((isOdd && plate.isEven) || (!isOdd && plate.isOdd)) {
                RestrictionCheckResult.RESTRICTED("${today} is an ${if (isOdd) "odd" else "even"} day, your plate is ${if (plate.isEven) "even" else "odd"}")
            } else {
                RestrictionCheckResult.OK
            }
        }
        RestrictionType.PERMIT_ONLY, RestrictionType.CONGESTION_CHARGE -> {
            // Passes with a permit, or when the zone lists an "electric" exemption and the vehicle
            // is electric.
            if (!plate.hasPermit && zone.exemptions.none { it == "electric" && plate.isElectric }) {
                RestrictionCheckResult.RESTRICTED("Zone requires permit or payment")
            } else {
                RestrictionCheckResult.OK
            }
        }
        else -> RestrictionCheckResult.OK
    }
}
