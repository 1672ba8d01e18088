package com.dratara.nav.ui.map

/** LazyColumn `items(list, contentType)`의 contentType 람다: 인덱스 위치의 항목에 contentType을 적용. */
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
