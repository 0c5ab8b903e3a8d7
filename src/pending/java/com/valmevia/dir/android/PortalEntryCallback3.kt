/*
 * Adapts a String callback to handlePortalEntryInput. The 16 values captured at construction are
 * forwarded in declaration order, the input string is appended last, and the handler's result is
 * returned as is.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Star-projected MutableState fields can only be read as Any? and not written here. The class just
 * holds and forwards them.
 */
internal class PortalEntryCallback3(
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableIntState,
    private val flag: Boolean,
    private val dirState: DirState,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val longState: MutableLongState,
    private val dirApi: DirApi,
    private val portalEvents: PortalEvents,
    private val state10: MutableState<*>,
    private val state11: MutableState<*>,
    private val state12: MutableState<*>,
    private val state13: MutableState<*>,
    private val scope: CoroutineScope,
    private val state15: MutableState<*>
) : (String) -> Any? {
    override fun invoke(input: String): Any? {
        return handlePortalEntryInput(state0, state1, state2, flag, dirState, state5, state6, longState, dirApi, portalEvents, state10, state11, state12, state13, scope, state15, input)
    }
}
