/*
 * Wraps edit as a one-argument function over a captured store and three UI states.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef1(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * Only the id changes from call to call.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
