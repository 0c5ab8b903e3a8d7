/*
 * Item-key function that returns null for every item it receives.
 */
package com.valmevia.dir.android

object StatementsItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
