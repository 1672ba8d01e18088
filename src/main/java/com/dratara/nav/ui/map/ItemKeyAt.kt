/*
 * Returns the key computed for the item at a list index.
 */
package com.dratara.nav.ui.map

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
