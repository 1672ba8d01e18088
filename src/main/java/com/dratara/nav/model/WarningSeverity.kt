package com.dratara.nav.model

/**
 * How serious a warning is; level is the value Warning.severity holds, 1 being the mildest.
 */
enum class WarningSeverity(val level: Int) {
    /**
     * Levels rise with seriousness, so warnings can be ordered by level. ordinal would give 0 to 2
     * instead.
     */
    CAUTION(1),
    WARNING(2),
    CRITICAL(3)
}
