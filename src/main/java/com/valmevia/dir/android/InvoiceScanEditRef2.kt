/*
 * Turns edit into a function of an id, with store and UI states fixed at construction.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef2(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * Each call reuses the same captured states.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
