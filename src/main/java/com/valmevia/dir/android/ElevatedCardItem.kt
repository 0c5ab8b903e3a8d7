/*
 * Hands the session, view model and password-change flag straight to ElevatedCardContent inside a
 * full-width elevated card.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Settings list item wrapping the account details in an elevated card. */
internal class ElevatedCardItem(
    private val session: Session,
    private val model: DirViewModel,
    private val showPasswordChange: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            // A new content object is built on every composition; it only holds these three
            // values.
            ElevatedCardContent(session, model, showPasswordChange).invoke(this)
        }
    }
}
