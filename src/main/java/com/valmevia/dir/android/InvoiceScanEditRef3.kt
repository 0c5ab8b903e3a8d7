/*
 * Binds a store and UI states so that edit can be invoked with only an id.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef3(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * The id is the sole per-call argument here.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
