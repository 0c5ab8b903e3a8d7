/*
 * Draws one full-width button for a single JSON item in a lazy list, using colours taken from that
 * item, and attaches a PortalPosButtonClick click handler. The class holds the list, flags, API,
 * view model and Compose states once. invoke is then given a LazyItemScope and an index, as in a
 * lazy list items block. Every button gets the same MutableState objects, so they all share them.
 * A button is enabled only while writable is true and busy is false.
 */
package com.valmevia.dir.android

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The constructor values are fixed per instance. The MutableState and MutableLongState holders are
 * shared references, so changes to their values show up in every button built from this instance.
 */
internal class PortalPosScreenItemLambda(
    private val items: List<JSONObject>,
    private val writable: Boolean,
    private val state: DirState,
    private val scope: CoroutineScope,
    private val key: String,
    private val selected: MutableLongState,
    private val events: PortalEvents,
    private val api: DirApi,
    private val customer: MutableState<String>,
    private val station: MutableState<String>,
    private val point: MutableState<String>,
    private val guests: MutableState<String>,
    private val method: MutableState<String>,
    private val vm: DirViewModel,
    private val busy: MutableState<Boolean>,
    private val readbackSeen: MutableLongState,
    private val link: MutableState<String>,
    private val data: MutableState<String>,
    private val error: MutableState<String>
) {
    @Composable
    operator fun invoke(`$this$items`: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws IndexOutOfBoundsException.
        val b = items[index]
        // Falls back to the theme colour when "buttonColor" is missing or not a valid colour
        val bg = try {
            // Catching Throwable also covers a failure inside text, not only a colour string that
            // parseColor rejects.
            Color(AndroidColor.parseColor(b.text("buttonColor")))
        } catch (e: Throwable) {
            null
        } ?: MaterialTheme.colorScheme.secondaryContainer
        // The Compose channels are floats from 0 to 1. A true result gives black content and false
        // gives white, so the label contrasts with bg.
        val bgLum = PortalInput.blackTextFor(bg.red, bg.green, bg.blue)
        Button(
            onClick = remember(writable, state, scope, key, selected, events, api, customer, station, point, guests, method, vm, b) {
                PortalPosButtonClick(
                    b = b,
                    writable = writable,
                    state = state,
                    busy = busy,
                    readbackSeen = readbackSeen,
                    key = key,
                    events = events,
                    api = api,
                    vm = vm,
                    selected = selected,
                    customer = customer,
                    station = station,
                    point = point,
                    guests = guests,
                    method = method,
                    link = link,
                    data = data,
                    scope = scope,
                    error = error
                )
            },
            enabled = writable && !busy.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = if (bgLum) Color.Black else Color.White),
            content = PortalPosButtonContent(
                b = b
            )
        )
    }
}
