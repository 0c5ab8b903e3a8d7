/*
 * The signed-in user's company, as a row that opens the list of their companies. Choosing another
 * company hands its id to onSelect; choosing the current one only closes the list. With a single
 * company the row is hidden unless showWhenSingle; menuEnabled false shows it without the list.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Reads the count and the list from session.orgs, and the name shown and the check mark from
 * session.org. The current company is matched by id, not by its position in the list.
 */
@Composable
fun OrganisationSwitcher(
    session: Session,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
    showWhenSingle: Boolean = false,
    menuEnabled: Boolean = true,
    compact: Boolean = false,
) {
    // With fewer than two companies and showWhenSingle false, nothing is composed, so the modifier
    // takes no space either. Example: one company returns here; the same company with
    // showWhenSingle true shows the row without an arrow.
    if (session.orgs.size < 2 && !showWhenSingle) return
    // Both conditions are needed: menuEnabled true and at least two companies. With one company
    // shown through showWhenSingle, the row stays inert.
    val switchable = menuEnabled && session.orgs.size > 1
    // expanded lives only in this composition, so the list starts closed whenever the switcher
    // enters composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The semantics joins the company name and the switch hint into one spoken phrase.
        // heightIn keeps a 48 dp touch target, and compact caps the row at 180 dp.
        Row(
            Modifier
                .semantics { contentDescription = "${session.org.name} · Zamenjaj podjetje" }
                .clickable(enabled = switchable) { expanded = true }
                .heightIn(min = 48.dp)
                .then(if (compact) Modifier.widthIn(max = 180.dp) else Modifier),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null description marks the icon as decorative, since the name follows it.
            Icon(Icons.Default.Business, null, Modifier.size(19.dp), tint = MaterialTheme.colorScheme.primary)
            // weight with fill = false lets a long name shrink and ellipsize inside the capped row
            // instead of pushing the arrow out. A short name still takes only the width it needs.
            Text(
                session.org.name,
                Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyLarge,
            )
            // The arrow shows only when a click can actually open the list.
            if (switchable) Icon(Icons.Default.ArrowDropDown, null, Modifier.size(19.dp))
        }
        // The menu is always composed, but expanded only becomes true through the click that
        // switchable enables, so it cannot open otherwise. Dismissing it sets expanded back to
        // false.
        DropdownMenu(expanded, { expanded = false }) {
            // Companies are listed in session.orgs order, and only the current one gets the check
            // icon with its spoken description.
            session.orgs.forEach { org ->
                DropdownMenuItem(
                    text = { Text(org.name) },
                    onClick = {
                        expanded = false
                        if (org.id != session.org.id) onSelect(org.id)
                    },
                    leadingIcon = { if (org.id == session.org.id) Icon(Icons.Default.Check, "Trenutno podjetje") },
                )
            }
        }
    }
}
