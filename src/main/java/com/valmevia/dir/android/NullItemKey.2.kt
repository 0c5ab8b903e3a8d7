/*
 * Key function that ignores its item and always returns null.
 */
package com.valmevia.dir.android

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
