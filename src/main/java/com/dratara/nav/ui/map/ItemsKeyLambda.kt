package com.dratara.nav.ui.map

/** LazyColumn `items(list, key)`의 key 람다: 인덱스 위치의 항목에 getKey를 적용. */
class ItemsKeyLambda(
    private val getKey: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index comes from LazyColumn and must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = getKey(items[index])
}
