package com.valmevia.dir.android

// Default content type selector for the bank items list: no content type.
object BankItemsNullContentType : Function1<Any?, Any?> { override fun invoke(p1: Any?): Nothing? = null }
