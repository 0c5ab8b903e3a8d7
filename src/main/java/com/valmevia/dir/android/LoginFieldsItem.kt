/*
 * Renders the password field of a login form inside a lazy list item, reading and writing state
 * objects that the caller owns. Typing writes straight into password, and the trailing button
 * flips passwordVisible, which switches the field between masked and plain text. Pressing Done on
 * the keyboard clears focus and may call onLogin. The email state is only read here, for the
 * submit check and the value passed to onLogin.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Only the password field is drawn here. passwordFocus is attached to it so that the caller can
 * request focus for this field.
 */
@Composable
fun LazyItemScope.LoginFieldsItem(
    focusManager: FocusManager,
    busy: Boolean,
    email: MutableState<String>,
    password: MutableState<String>,
    onLogin: (String, String) -> Unit,
    passwordFocus: FocusRequester,
    passwordVisible: MutableState<Boolean>,
) {
    // Masking depends only on passwordVisible: true gives VisualTransformation.None, and false
    // gives PasswordVisualTransformation.
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth().focusRequester(passwordFocus),
        label = { Text("Password") },
        singleLine = true,
        visualTransformation =
            if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions =
            KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        keyboardActions =
            KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    // Submit only when idle and both fields are filled in
                    if (!busy && email.value.isNotBlank() && password.value.isNotBlank()) {
                        // Focus is cleared before the check, so it is dropped even when submission
                        // is skipped. Email is trimmed but the password is passed as typed, so a
                        // value like " pw " keeps its spaces.
                        onLogin(email.value.trim(), password.value)
                    }
                },
            ),
        trailingIcon = {
            IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                // The icon gets the state itself, so it redraws whenever visibility flips.
                PasswordVisibilityIcon(passwordVisible)()
            }
        },
    )
}
