/*
 * Flips the shared passwordVisible flag on each tap. The password field and the icon read the same
 * state, so both recompose into the new mode.
 */
package com.valmevia.dir.android

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordVisibilityButton(
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                passwordVisible.value = !passwordVisible.value
            }
        ) {
            PasswordVisibilityIcon(passwordVisible)()
        }
    }
}
