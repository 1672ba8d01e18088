package com.dratara.nav.model

/**
 * Enumeration of restriction types.
 */
enum class RestrictionType {
    /**
     * ODD_EVEN zones are checked against the plate's last digit through PlateInfo.isEven.
     */
    ODD_EVEN,
    EMISSION_CLASS,
    PERMIT_ONLY,
    CONGESTION_CHARGE
}
