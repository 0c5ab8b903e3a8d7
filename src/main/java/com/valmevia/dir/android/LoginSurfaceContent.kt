/*
 * Wraps the login controls in a Material surface with an 8 dp shadow, so they are visually raised
 * above the content behind them.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

@Composable
fun LoginSurfaceContent(
    busy: Boolean,
    focusManager: FocusManager,
    onLogin: (String, String) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    onResetPassword: (String) -> Unit,
) {
    Surface(shadowElevation = 8.dp) {
        // Every argument is passed through unchanged; all layout and button logic lives in
        // LoginColumnContent.
        LoginColumnContent(busy, focusManager, onLogin, email, password, onResetPassword)
    }
}
