/*
 * Renders a bottom navigation bar, only for the Compact window class, with one item per Tab entry
 * in declaration order; picking an item sets the shared tab state.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MainShellBottomBar(
    windowClass: AppWindowClass,
    tab: MutableState<Tab>,
    morePage: MutableState<MorePage?>,
) {
    if (windowClass == AppWindowClass.Compact) NavigationBar(containerColor = MaterialTheme.colorScheme.primaryContainer) {
        Tab.entries.forEach { entryTab ->
            NavigationBarItem(tab.value == entryTab, {
                tab.value = entryTab
                // Switching away from More clears its sub-page, so More reopens at its hub.
                // Reselecting More keeps the current sub-page.
                if (entryTab != Tab.More) morePage.value = null
            }, { Icon(entryTab.icon(), null) }, label = { Text(entryTab.title()) })
        }
    }
}
