package com.valmevia.dir.android

// Maps a list index to the key of the item at that index.
class BankItemsKey(private val key: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> { override fun invoke(p1: Int): Any? = key(items[p1]) }
