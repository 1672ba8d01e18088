/*
 * One lane of a step: its index, active flag and direction strings.
 */
package com.dratara.nav.model

data class Lane(
    val index: Int,
    val active: Boolean,
    val directions: List<String>
)
