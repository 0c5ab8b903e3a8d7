package com.valmevia.dir.android

import androidx.compose.ui.graphics.vector.ImageVector

/** Hub destination row. `page` takes the user to that page. */
internal data class HubEntry(
    val icon: ImageVector,
    val title: String,
    val description: String,
    val enabled: Boolean,
    val page: MorePage,
)
