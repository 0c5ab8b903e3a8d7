/*
 * Chooses the icon and its accessibility description from passwordVisible. While the password is
 * shown it offers the crossed-out eye to hide it, and while it is masked it offers the open eye to
 * reveal it.
 */
package com.valmevia.dir.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = if (passwordVisible.value) "Skrij geslo" else "Pokaži geslo"
        )
    }
}
