/*
 * The first screen: the data market and the operating mode (Samostojno, Povezano z dIR 365,
 * Dodatna blagajna). Choosing a mode hands it to onMode; the market selector hands a market to
 * onMarket, which may refuse a market that is not available yet.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. The market and mode choices leave only through onMarket and onMode,
 * and the caller decides what follows.
 */
@Composable
fun ModePicker(
    market: DirMarket,
    onMarket: (DirMarket) -> Unit,
    onMode: (OperatingMode) -> Unit,
) {
    // safeDrawingPadding keeps the content clear of system bars and cutouts. The column is capped
    // at 620dp and centred at the top, so wide windows do not stretch the cards.
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.widthIn(max = 620.dp).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The heading and the one-line prompt share a single list item, so they scroll
            // together.
            item {
                Text("dIR", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text("Izberite, kako bo ta telefon deloval.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The selector is shown with its caption, because compact is left at its default of
            // false.
            item { MarketSelector(market, onMarket) }
            // There is one card per OperatingMode entry, in declaration order. The whole card is
            // clickable and calls onMode with that mode.
            items(OperatingMode.entries) { mode ->
                ElevatedCard(Modifier.fillMaxWidth().clickable { onMode(mode) }) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(mode.title, style = MaterialTheme.typography.titleMedium)
                        Text(mode.explanation, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * The data market as a button that opens the list of markets. Markets that are not available yet
 * are listed too, marked as such; choosing one is left to onSelect to refuse. compact leaves out
 * the caption above the button.
 */
@Composable
fun MarketSelector(
    selected: DirMarket,
    onSelect: (DirMarket) -> Unit,
    compact: Boolean = false,
) {
    // expanded uses plain remember, so an open menu closes when the screen is recreated.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!compact) Text("Podatkovna država", style = MaterialTheme.typography.labelLarge)
        Box {
            // The market text takes the remaining width through weight and is limited to one line.
            // A long country name therefore cannot push the dropdown icon out of the button.
            OutlinedButton({ expanded = true }, Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Public, null)
                Text(
                    "${selected.countryName} · ${selected.domain}",
                    Modifier.weight(1f).padding(horizontal = 8.dp),
                    maxLines = 1,
                )
                Icon(Icons.Default.ArrowDropDown, "Izberi državo podatkov")
            }
            // Dismissing the menu closes it without calling onSelect.
            DropdownMenu(expanded, { expanded = false }) {
                // A click closes the menu first and then calls onSelect. This happens whether or
                // not the market is available.
                DirBrand.markets.forEach { market ->
                    DropdownMenuItem(
                        text = { Text(if (market.available) market.countryName else "${market.countryName} (še ni na voljo)") },
                        onClick = {
                            expanded = false
                            onSelect(market)
                        },
                    )
                }
            }
        }
    }
}
