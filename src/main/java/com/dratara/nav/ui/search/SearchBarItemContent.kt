/*
 * Renders one search result row in a lazy list by looking up the place at the given index and
 * showing it as a list item with headline and supporting text. Clicking the row runs a
 * SearchBarClickAction built from the keyboard controller, the selection callback, that place and
 * the shared query and results state.
 */
package com.dratara.nav.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.dratara.nav.model.Place
import com.dratara.nav.ui.map.PlaceHeadline
import com.dratara.nav.ui.map.PlaceSupporting

/** Row content for one search result; clicking it selects the result. */
class SearchBarItemContent(
    val items: List<Place>,
    val keyboardController: SoftwareKeyboardController,
    val onSelectResult: (Place) -> Unit,
    val query: MutableState<String>,
    val results: MutableState<List<Place>>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the lazy list's item count has to come from this
        // same list.
        val place = items[index]
        // The action is reused across recompositions and rebuilt when the controller, callback,
        // place or query object changes.
        val onClick = remember(keyboardController, onSelectResult, place, query) {
            SearchBarClickAction(
                keyboardController,
                onSelectResult,
                place,
                results,
                query,
            )
        }
        ListItem(
            modifier = Modifier.clickable(onClick = onClick),
            headlineContent = {
                PlaceHeadline(place)
            },
            supportingContent = {
                PlaceSupporting(place)
            },
        )
    }
}
