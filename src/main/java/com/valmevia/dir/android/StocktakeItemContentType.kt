/*
 * Gives every index of the stocktake line list the same null content type.
 */
package com.valmevia.dir.android

private class StocktakeItemContentType(
    private val items: List<StocktakeLine>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION") items[index]
        return null
    }
}
