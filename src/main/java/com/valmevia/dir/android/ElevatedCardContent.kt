/*
 * Lays out the account card body: a header row with title and portal badge, the session email, an
 * organisation switcher, edition and role, an optional monthly invoice counter and a
 * password-change button. The button opens nothing itself; it only flips the shared
 * showPasswordChange flag, leaving the reaction to the holder of that state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ElevatedCardContent(
    private val session: Session,
    private val model: DirViewModel,
    private val showPasswordChange: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Račun", style = MaterialTheme.typography.titleMedium)
                DataLocationBadge("Portal", managedSnapshot = false)
            }
            Text(session.email)
            Spacer(Modifier.height(8.dp))
            // Remembered per model, so choosing an organisation passes its id to switchOrg without
            // a new callback on each recomposition.
            val onSwitch = remember(model) { OrganisationSwitchCallback(model) }
            OrganisationSwitcher(
                session, onSwitch, Modifier.fillMaxWidth(),
                showWhenSingle = true
            )
            Text(
                session.edition.title + " · " + session.org.role,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The counter appears only for a positive limit, so a limit of 0 or less hides it; for
            // example, used 3 with limit 50 shows 3/50.
            if (session.invoicesLimit > 0) {
                Text("Ta mesec ${session.invoicesUsed}/${session.invoicesLimit} računov")
            }
            Spacer(Modifier.height(8.dp))
            // Created once for this position in the composition; clicking only sets the shared
            // flag to true.
            val onClick = remember { { showPasswordChange.value = true } }
            OutlinedButton(
                onClick, Modifier.fillMaxWidth(),
                content = { Text("Spremeni geslo") }
            )
        }
    }
}
