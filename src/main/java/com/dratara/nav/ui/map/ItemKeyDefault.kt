package com.dratara.nav.ui.map

// Default content type for list items: none.
object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
