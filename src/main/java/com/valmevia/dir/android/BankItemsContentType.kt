package com.valmevia.dir.android

// Maps a list index to the content type of the item at that index.
class BankItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
