/*
 * File-private key function that ignores its item and always returns null.
 */
package com.valmevia.dir.android

private object NullLineItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
