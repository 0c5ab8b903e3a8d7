/*
 * The Pomoč page: how the app is running (mode, data market, version), how to reach support, and
 * the way to the update page.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun HelpScreen(state: DirState, modifier: Modifier = Modifier, onUpdate: () -> Unit) {
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        state.mode?.let { mode -> item { HelpCard(mode.title, mode.explanation) } }
        item { HelpCard("Podatkovna država", "${state.market.countryName} · ${state.market.domain}") }
        item {
            HelpCard(
                "Podpora",
                if (state.mode != OperatingMode.Standalone && state.session != null)
                    "V Nastavitvah vključite gumb za posnetek zaslona. Posnetek zaslona se z različico aplikacije varno pošlje podpori, potrdilo pa se izpiše na zaslonu."
                else "Posnetek zaslona lahko podpori neposredno pošljete iz prijavljenega povezanega profila.",
            )
        }
        item {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("dIR ${BuildConfig.VERSION_NAME} · koda ${BuildConfig.VERSION_CODE}", style = MaterialTheme.typography.titleMedium)
                    OutlinedButton(onUpdate, Modifier.fillMaxWidth()) { Text("Preveri posodobitve") }
                }
            }
        }
    }
}

@Composable
private fun HelpCard(title: String, text: String) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
