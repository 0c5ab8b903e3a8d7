/*
 * Gives every row index a null content type; the list lookup still rejects an out-of-range index.
 */
package com.valmevia.dir.android

class ContentTypeLambda(
    private val items: List<BusinessReportRow>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
