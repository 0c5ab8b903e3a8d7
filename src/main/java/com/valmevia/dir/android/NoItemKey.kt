/*
 * A key function that returns null for every item it is given.
 */
package com.valmevia.dir.android

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(invoice: Any?): Any? = null
}
