/*
 * Turns an index into the key of the item at that position.
 */
package com.valmevia.dir.android

private class SecondItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
