package com.dratara.nav.ui.map

/** The contentType lambda of LazyColumn `items(list, contentType)`: applies contentType to the item at the index. */
class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must be within items, so the list length must match the item count LazyColumn was
     * given.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
