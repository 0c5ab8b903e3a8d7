/*
 * Has the same body as SelectPassAction: invoking it calls selectPass with selectedState and the
 * captured pass.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

internal class SelectPassOtherAction(
    private val pass: AccessPass,
    private val selectedState: MutableState<AccessPass>,
) : () -> Unit {
    override fun invoke() {
        selectPass(selectedState, pass)
    }
}
