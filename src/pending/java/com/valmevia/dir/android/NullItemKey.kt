/*
 * A key function that returns null for every item.
 */
package com.valmevia.dir.android

private data object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
