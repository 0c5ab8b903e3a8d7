package com.valmevia.dir.android

// Maps a lazy list index to the key of the item at that index
internal class TaxiItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
