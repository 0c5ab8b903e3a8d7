/*
 * Lets edit be called with an id alone, closing over store and UI states.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef8(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * All calls write through the same captured states.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
