package com.valmevia.dir.android

/**
 * Resolves the content type of the row at the given index of the captured items list.
 */
private class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Any?) -> Any? {
    /**
     * The incoming value is a row index into the captured list; the result may be null.
     */
    override fun invoke(item: Any?): Any? = contentType(items[item as Int])
}
