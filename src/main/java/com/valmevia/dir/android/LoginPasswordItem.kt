/*
 * Renders the password field of the login list and submits the login from the keyboard. Text goes
 * into passwordState, and the field registers passwordFocus so the email item's Next action lands
 * here. passwordVisible is shared with the trailing toggle button to switch between masked and
 * plain display. On Done, focus is cleared and onLogin receives the trimmed email and the password
 * as typed.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
 * busy is a plain value captured when this object is built, so the Done check uses the state from
 * the last construction rather than a live one.
 */
internal class LoginPasswordItem(
    private val focusManager: FocusManager,
    private val busy: Boolean,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val onLogin: (String, String) -> Unit,
    private val passwordFocus: FocusRequester,
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = {
                passwordState.value = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(passwordFocus),
            label = {
                Text("Geslo")
            },
            singleLine = true,
            visualTransformation = if (passwordVisible.value) {
                VisualTransformation.None
            } else {
                // Masking only changes what is drawn, and passwordState still holds the plain
                // text.
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    // Submit only when idle and both fields are filled in.
                    if (!busy && !emailState.value.isBlank() && !passwordState.value.isBlank()
                    ) {
                        // Only the email is trimmed, so leading and trailing spaces around it are
                        // dropped, while any spaces typed in the password are kept exactly.
                        onLogin(
                            emailState.value.trim(),
                            passwordState.value
                        )
                    }
                }
            ),
            trailingIcon = {
                PasswordVisibilityButton(passwordVisible)()
            }
        )
    }
}
