/*
 * A no-argument callback that, when invoked, passes selectedState and the captured pass to
 * selectPass.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

internal class SelectPassAction(
    private val pass: AccessPass,
    private val selectedState: MutableState<AccessPass>,
) : () -> Unit {
    override fun invoke() {
        selectPass(selectedState, pass)
    }
}
