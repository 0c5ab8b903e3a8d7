/*
 * A key function that ignores its argument and always returns null.
 */
package com.valmevia.dir.android

object ReceivedNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
