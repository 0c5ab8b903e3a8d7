/*
 * Lays out three equal-weight AccessMetric tiles in a row, with labels and values chosen by kind.
 * For Parking the tiles show active, the number of Closed passes and due. For any other kind they
 * show active, breaks and the Closed count. Only the third tile gets an extra flag.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccessControlScreenMetricsItem(
    private val kind: AccessPassKind,
    private val active: Int,
    private val passes: List<AccessPass>,
    private val breaks: Int,
    private val due: Int,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AccessMetric(
                if (kind == AccessPassKind.Parking) "Parkira" else "V objektu",
                active,
                Modifier.weight(1f),
            )
            // Computed once and reused by the second tile for Parking and the third tile
            // otherwise; an empty list gives 0.
            val closedCount = passes.count { it.state == AccessPassState.Closed }
            AccessMetric(
                if (kind == AccessPassKind.Parking) "Končano" else "Na odmoru",
                if (kind == AccessPassKind.Parking) closedCount else breaks,
                Modifier.weight(1f),
            )
            AccessMetric(
                if (kind == AccessPassKind.Parking) "Doplačilo" else "Zaključeno",
                if (kind == AccessPassKind.Parking) due else closedCount,
                Modifier.weight(1f),
                kind == AccessPassKind.Parking && due > 0,
            )
        }
    }
}
