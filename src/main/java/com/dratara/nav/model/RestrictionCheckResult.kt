package com.dratara.nav.model

/**
 * Represents the result of a restriction check.
 */
sealed class RestrictionCheckResult {
    data object OK : RestrictionCheckResult()
    /**
     * The reason carries the text explaining why the plate or vehicle is restricted.
     */
    data class RESTRICTED(val reason: String) : RestrictionCheckResult()
}
