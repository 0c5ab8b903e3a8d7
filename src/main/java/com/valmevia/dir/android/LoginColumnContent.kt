/*
 * Lays out a login button and a reset-password text button in a centered column, reading email and
 * password state owned by the caller. Each button's enabled flag is recomputed on every
 * recomposition from busy and the current field values. The click lambdas are remembered and read
 * the state only when tapped. Email is trimmed before it reaches either callback, while the
 * password is passed exactly as typed.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LoginColumnContent(
    busy: Boolean,
    focusManager: FocusManager,
    onLogin: (String, String) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    onResetPassword: (String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Whitespace-only fields count as empty, so an email of "  " keeps the login button
        // disabled.
        val enabled = !busy && email.value.isNotBlank() && password.value.isNotBlank()
        // The keys are the MutableState holders rather than their values, so the lambda survives
        // typing and still reads the latest text through value.
        val onClick = remember(focusManager, onLogin, email, password) {
            {
                // Focus leaves the fields before the login callback runs.
                focusManager.clearFocus()
                onLogin(email.value.trim(), password.value)
            }
        }
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth().heightIn(min = 54.dp),
        ) {
            LoginButtonLabel(busy)
        }
        // Reset needs only a non-blank email; the password is ignored.
        val enabledReset = !busy && email.value.isNotBlank()
        val onReset = remember(onResetPassword, email) {
            { onResetPassword(email.value.trim()) }
        }
        TextButton(
            onClick = onReset,
            enabled = enabledReset,
            modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth(),
        ) { Text("Pozabljeno geslo", fontWeight = FontWeight.SemiBold) }
    }
}
