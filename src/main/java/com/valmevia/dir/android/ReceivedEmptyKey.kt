/*
 * A selector that ignores its argument and always yields null.
 */
package com.valmevia.dir.android

object ReceivedEmptyKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
