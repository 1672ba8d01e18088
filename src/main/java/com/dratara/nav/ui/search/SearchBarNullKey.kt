package com.dratara.nav.ui.search

/** Default content type for a result row: none. */
object SearchBarNullKey : (Any) -> Nothing? {

    /**
     * Ignores its argument, so every row reports a null content type.
     */
    override fun invoke(p1: Any): Nothing? = null
}
