/*
 * Maps a lazy-list index to the key computed from that item.
 */
package com.valmevia.dir.android

private class TransactionsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
