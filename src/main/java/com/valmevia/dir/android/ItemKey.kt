package com.valmevia.dir.android

/**
 * Resolves the key of the row at the given index of the captured items list.
 */
private class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Any?) -> Any {
    /**
     * The incoming value is a row index, so it must lie within the captured list.
     */
    override fun invoke(item: Any?): Any = key(items[item as Int])
}
