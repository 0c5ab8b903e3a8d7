/*
 * Builds a click handler that asks for one unit of a menu item to be added to the current
 * point-of-sale order. The class holds the screen's mutable states, API, view model and coroutine
 * scope, and on invocation hands all of them, with the mutation name and a JSON body, to
 * mutatePortalPosScreen.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Implements () -> Unit so an instance can be passed directly wherever a no-argument callback is
 * expected.
 */
internal class PortalPosAddItemAction(
    private val item: JSONObject,
    private val writable: Boolean,
    private val state: DirState,
    private val busy: MutableState<Boolean>,
    private val readbackSeen: MutableLongState,
    private val key: String,
    private val events: PortalEvents,
    private val api: DirApi,
    private val vm: DirViewModel,
    private val selected: MutableLongState,
    private val customer: MutableState<String>,
    private val station: MutableState<String>,
    private val point: MutableState<String>,
    private val guests: MutableState<String>,
    private val method: MutableState<String>,
    private val link: MutableState<String>,
    private val data: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : () -> Unit {
    /** Adds one unit of the item to the order via the "addOrderItem" mutation. */
    override fun invoke() {
        // The body carries only the item's id and a fixed quantity of 1, so each click adds
        // exactly one unit.
        val body = JSONObject().put("itemId", item.long("id")).put("quantity", 1)
        mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "addOrderItem", body)
    }
}
