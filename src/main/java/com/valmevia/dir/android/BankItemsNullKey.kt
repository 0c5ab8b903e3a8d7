package com.valmevia.dir.android

// Default key selector for the bank items list: no explicit key.
object BankItemsNullKey : Function1<Any?, Any?> { override fun invoke(p1: Any?): Nothing? = null }
