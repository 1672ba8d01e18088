package com.dratara.nav.ui.map

/**
 * `items(list)`의 기본 contentType 람다. 항목과 무관하게 항상 null을 반환.
 */
object ItemsKeyNull : (Any?) -> Any? {
    /**
     * Returning null for every item leaves all rows in one shared content type, so any row can be
     * reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
