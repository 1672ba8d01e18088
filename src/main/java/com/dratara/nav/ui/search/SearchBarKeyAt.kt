package com.dratara.nav.ui.search

import com.dratara.nav.model.Place

/** Maps a list index to the key of the result at that position. */
class SearchBarKeyAt(
    val key: (Place) -> Any,
    val items: List<Place>,
) : (Int) -> Any {

    /**
     * Index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
