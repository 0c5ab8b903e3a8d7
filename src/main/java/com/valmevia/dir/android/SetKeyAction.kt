/*
 * Stores a key, then marks it present in UI state.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class SetKeyAction(private val store: InvoiceScanStore,private val value: String,private val keyPresent: MutableState<Boolean>) {


    suspend fun invoke() {
        store.setKey(value)
        // Not reached if setKey throws.
        keyPresent.value = true
    }
}
