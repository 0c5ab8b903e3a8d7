/*
 * Builds the key for an index by passing it and its stocktake line to the supplied key function.
 */
package com.valmevia.dir.android

private class StocktakeItemKey(
    private val key: (Int, StocktakeLine) -> Any,
    private val items: List<StocktakeLine>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
