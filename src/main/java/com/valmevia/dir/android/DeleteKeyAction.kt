/*
 * Deletes the stored key, then clears the presence flag.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class DeleteKeyAction(private val store: InvoiceScanStore,private val keyPresent: MutableState<Boolean>) {


    suspend fun invoke() {
        store.deleteKey()
        // Stays unchanged if deleteKey throws.
        keyPresent.value = false
    }
}
