/*
 * Pairs each sharing mode with a display label and a one-line user-facing description.
 */
package com.dratara.nav.model

enum class SharingMode(val label: String, val description: String) {
    LOCAL_ONLY("Local Only", "Warnings and ratings stay on your device only"),
    ANONYMOUS_RELAY("Anonymous Relay", "Share anonymously with nearby users via relay server"),
}
