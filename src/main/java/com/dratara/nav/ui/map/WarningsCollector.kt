/*
 * Copies each emitted warning list into Compose state, replacing the previous list rather than
 * merging with it.
 */
package com.dratara.nav.ui.map

import androidx.compose.runtime.MutableState

import com.dratara.nav.model.Warning

import kotlinx.coroutines.flow.FlowCollector

internal class WarningsCollector(
    private val warnings: MutableState<List<Warning>>
) : FlowCollector<List<Warning>> {
    override suspend fun emit(value: List<Warning>) {
        warnings.value = value
    }
}
