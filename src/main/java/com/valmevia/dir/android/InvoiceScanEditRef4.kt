/*
 * Exposes edit as a one-argument callable over a captured store and states.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef4(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * Every invocation targets the same state holders.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
