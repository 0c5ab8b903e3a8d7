/*
 * Packages edit with a fixed store and states so callers supply only an id.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef7(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * The id is the only value varying per call.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
