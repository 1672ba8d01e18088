package com.dratara.nav.ui.search

/** Default content type for a result row: none. */
object SearchBarNullContentType : (Any) -> Nothing? {

    /**
     * Ignores its argument, so every row reports a null content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
