/*
 * Keeps the current taxi meter state in a process-wide StateFlow. initialise restores a stored
 * active trip only while the state is idle, and update replaces the state outright.
 */
package com.valmevia.dir.android

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TaxiMeterRuntime {
    private val mutableState = MutableStateFlow(TaxiMeterState())
    val state: StateFlow<TaxiMeterState> = mutableState

    fun initialise(context: Context) {
        if (mutableState.value.stage != TaxiMeterStage.Idle) return
        TaxiTripStore(context).active()?.let { mutableState.value = it }
    }

    fun update(state: TaxiMeterState) {
        mutableState.value = state
    }
}
