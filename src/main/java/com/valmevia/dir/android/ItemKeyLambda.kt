/*
 * Adapts a key function that takes an index and a row into an index-only lookup over the row list.
 */
package com.valmevia.dir.android

class ItemKeyLambda(
    private val key: (Int, BusinessReportRow) -> Any,
    private val items: List<BusinessReportRow>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
