/*
 * Adapts a LazyListScope callback to handlePortalEntryBlock. The 22 values captured at
 * construction go through in declaration order, the received list scope is appended last, and the
 * handler's result is returned unchanged.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is a val, so repeated invocations pass the same state objects. The star-projected
 * states cannot be written here and are only forwarded.
 */
internal class PortalEntryCallback9(
    private val dirState: DirState,
    private val scope: CoroutineScope,
    private val dirApi: DirApi,
    private val state3: MutableState<*>,
    private val flag: Boolean,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
    private val state10: MutableState<*>,
    private val state11: MutableState<*>,
    private val portalEvents: PortalEvents,
    private val state13: MutableState<*>,
    private val state14: MutableState<*>,
    private val state15: MutableState<*>,
    private val state16: MutableState<*>,
    private val state17: MutableState<*>,
    private val longState: MutableLongState,
    private val intState: MutableIntState,
    private val state20: MutableState<*>,
    private val state21: MutableState<*>
) : (LazyListScope) -> Any? {
    override fun invoke(listScope: LazyListScope): Any? {
        // Many arguments share the MutableState<*> type, so swapping two of them here would still
        // compile. The order must match handlePortalEntryBlock's parameters.
        return handlePortalEntryBlock(dirState, scope, dirApi, state3, flag, state5, state6, state7, state8, state9, state10, state11, portalEvents, state13, state14, state15, state16, state17, longState, intState, state20, state21, listScope)
    }
}
