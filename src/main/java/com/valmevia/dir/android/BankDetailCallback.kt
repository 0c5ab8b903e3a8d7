/*
 * Function object that writes a loaded BankDetail into the shared state, so its readers recompose.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

internal class BankDetailCallback(
    private val detail: MutableState<BankDetail?>,
) : (BankDetail) -> Unit {
    override fun invoke(result: BankDetail) {
        this.detail.value = result
    }
}
