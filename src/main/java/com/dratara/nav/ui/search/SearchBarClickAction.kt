package com.dratara.nav.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dratara.nav.model.Place

/** Selecting a search result: the keyboard hides, the field shows the place, the list closes. */
class SearchBarClickAction(
    private val keyboardController: SoftwareKeyboardController,
    private val onSelectResult: (Place) -> Unit,
    private val place: Place,
    private val results: MutableState<List<Place>>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        keyboardController.hide()
        query.value = place.name
        results.value = emptyList()
        // The callback runs last, after the field shows the place name and the emptied result list
        // has closed.
        onSelectResult(place)
    }
}
