/*
 * Presents edit as a function of id, closing over a store and UI states.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef6(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * Captured states are shared across all calls.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
