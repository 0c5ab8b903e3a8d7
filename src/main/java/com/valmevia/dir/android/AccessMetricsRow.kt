/*
 * Shows three equal-width metric tiles whose labels and values switch on the pass kind: Parking
 * shows active, closed and due counts, and every other kind shows active, breaks and closed.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AccessMetricsRow(kind: AccessPassKind, active: Int, passes: List<AccessPass>, breaks: Int, due: Int) {
    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The closed count is recounted from passes on each recomposition, while breaks and due
        // arrive already computed.
        val closed = passes.count { it.state == AccessPassState.Closed }
        AccessMetric(if (kind == AccessPassKind.Parking) "Parkira" else "V objektu", active, Modifier.weight(1f))
        AccessMetric(if (kind == AccessPassKind.Parking) "Končano" else "Na odmoru", if (kind == AccessPassKind.Parking) closed else breaks, Modifier.weight(1f))
        // The fourth argument is true only for Parking with due above zero, so due = 2 sets it
        // while due = 0 or any other kind does not.
        AccessMetric(if (kind == AccessPassKind.Parking) "Doplačilo" else "Zaključeno", if (kind == AccessPassKind.Parking) due else closed, Modifier.weight(1f), kind == AccessPassKind.Parking && due > 0)
    }
}
