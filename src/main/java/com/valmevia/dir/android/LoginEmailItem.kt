/*
 * Renders the email field of the login list as a single-line outlined text field bound to a shared
 * string state. Each keystroke writes straight into emailState. The keyboard's Next action moves
 * focus to the password field through the FocusRequester that the password item attaches to its
 * own field, so both items must be built with the same requester.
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

internal class LoginEmailItem(
    private val emailState: MutableState<String>,
    private val passwordFocus: FocusRequester
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        OutlinedTextField(
            value = emailState.value,
            onValueChange = {
                emailState.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text("E-pošta")
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onNext = {
                    passwordFocus.requestFocus()
                }
            )
        )
    }
}
