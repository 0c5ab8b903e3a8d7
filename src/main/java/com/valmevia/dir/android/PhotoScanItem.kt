/*
 * Draws the header of the photo invoice section inside a lazy list item: a title with a settings
 * button, a short instruction and a one-line AI status. The settings button only sets the settings
 * flag. The status text comes from the central-service flags and the personal key flag. Its colour
 * follows providerReady, which the caller passes in, rather than those flags.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class PhotoScanItem(
    private val providerReady: Boolean,
    private val settings: MutableState<Boolean>,
    private val central: MutableState<Boolean>,
    private val centralChecking: MutableState<Boolean>,
    private val centralReady: MutableState<Boolean>,
    private val keyPresent: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the free width, which pushes the settings icon to
                // the row's end.
                Text("Račun s fotografije", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                IconButton(onClick = { settings.value = true }) { Icon(Icons.Default.Settings, "Nastavitve AI") }
            }
            Text("Fotografirajte prejeti račun. AI prebere podatke, vi jih preverite in račun uvozite med prejete račune.")
            // Branch order matters. While central is on, checking wins over ready, and the
            // personal key counts only when central is off. For example, central on with checking
            // and ready both off gives the unconfirmed-service text even if a key is present.
            val status = when {
                central.value && centralChecking.value -> "AI: preverjam storitev dIR …"
                central.value && centralReady.value -> "AI: ključ dIR · pripravljeno"
                central.value -> "AI: storitev dIR ni potrjena"
                keyPresent.value -> "AI: osebni ključ OpenAI · pripravljeno"
                else -> "AI: nastavite osebni ključ v Nastavitvah AI"
            }
            // Primary when the provider is ready, a neutral tone only during a central check, and
            // the error colour otherwise.
            val statusColor = if (providerReady) MaterialTheme.colorScheme.primary else if (central.value && centralChecking.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error
            Text(status, color = statusColor, style = MaterialTheme.typography.labelLarge)
        }
    }
}
