package com.dratara.nav.ui.map

/**
 * The default contentType lambda of `items(list)`: null for every item.
 */
object ItemsContentTypeNull : (Any?) -> Any? {
    /**
     * Returning null for every item leaves all rows in one shared content type, so any row can be
     * reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
