package com.dratara.nav.ui.search

import com.dratara.nav.model.Place

/** Maps a list index to the content type of the result at that position. */
class SearchBarContentTypeAt(
    val contentType: (Place) -> Any?,
    val items: List<Place>,
) : (Int) -> Any? {

    /**
     * Index must be a valid position in items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
