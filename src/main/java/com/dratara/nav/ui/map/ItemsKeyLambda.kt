package com.dratara.nav.ui.map

/** The key lambda of LazyColumn `items(list, key)`: applies getKey to the item at the index. */
class ItemsKeyLambda(
    private val getKey: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index comes from LazyColumn and must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = getKey(items[index])
}
