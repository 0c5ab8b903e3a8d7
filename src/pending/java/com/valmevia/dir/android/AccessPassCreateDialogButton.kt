/*
 * Builds the confirm button of the pass-creation dialog. On click it reads the title, plate,
 * included count and rate fields and passes them to onCreate. The button stays disabled until a
 * title is entered and, for every kind except Event, a plate as well.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.math.RoundingMode

internal class AccessPassCreateDialogButton(
    private val onCreate: (String, String, Int, Long) -> Unit,
    private val title: MutableState<String>,
    private val kind: AccessPassKind,
    private val rate: MutableState<String>,
    private val plate: MutableState<String>,
    private val included: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = remember(onCreate, title) {
                {
                    val rawRate: String =
                        rate.value

                    // Fields are read at click time. Non-numeric included text becomes 0. For the
                    // rate, "12,345" becomes 12.345, then 1234.5, which rounds half-up to 1235.
                    // Unparsable text gives 0.
                    onCreate(
                        title.value,
                        plate.value,
                        included.value.toIntOrNull() ?: 0,
                        // The rate is entered with a decimal comma or point and passed on in hundredths.
                        rawRate.replace(',', '.').toBigDecimalOrNull()?.movePointRight(2)?.setScale(
                            0,
                            RoundingMode.HALF_UP
                        )?.longValueExact() ?: 0L
                    )
                }
            },
            enabled = title.value.isNotBlank() && (kind == AccessPassKind.Event || plate.value.isNotBlank()),
            content = ComposableSingletonsAccessUi.lambda8
        )
    }
}
