/*
 * Shows a button that closes the open more page by setting it to null, only while a page is open
 * and the window class is not Expanded.
 */
package com.valmevia.dir.android

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MoreButton(
    windowClass: AppWindowClass,
    morePage: MutableState<MorePage?>,
) {
    if (morePage.value != null && windowClass != AppWindowClass.Expanded) {
        IconButton(onClick = { morePage.value = null }) {
            MoreIcon()
        }
    }
}
