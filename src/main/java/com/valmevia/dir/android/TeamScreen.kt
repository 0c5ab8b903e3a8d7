/*
 * The Uporabniki page: the company's users with their roles, as the portal lists them
 * (auth-api.php users, for users with user.read).
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shows the company's users from state.team as one card each in a lazy list, or a single message
 * when the list is empty.
 */
@Composable
fun TeamScreen(state: DirState, modifier: Modifier = Modifier) {
    // The list has 16 dp of padding around it and 8 dp of space between cards.
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The message is an extra item placed ahead of the members; when team is empty,
        // items(state.team) below adds nothing, so the message is the only row.
        if (state.team.isEmpty()) item {
            // An error stored under the "Uporabniki" key in moduleErrors replaces the fixed text,
            // so a failed load is shown instead of the plain "no users" explanation.
            Text(state.moduleErrors["Uporabniki"] ?: "Ni uporabnikov za prikaz. Seznam vidijo uporabniki s pravico do uporabnikov v povezanem profilu.")
        }
        // Keying by member id ties each card to its member when the list changes; LazyColumn
        // requires these keys to be unique within state.team.
        items(state.team, key = { it.id }) { member ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                // When the name is blank, the headline falls back to the email. The inactive
                // marker appears only for members with active false. The transparent container
                // lets the card's own surface show through.
                ListItem(
                    headlineContent = { Text(member.name.ifBlank { member.email }) },
                    supportingContent = { Text("${member.email} · ${member.role}") },
                    trailingContent = {
                        if (!member.active) Text("neaktiven", color = MaterialTheme.colorScheme.error)
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
