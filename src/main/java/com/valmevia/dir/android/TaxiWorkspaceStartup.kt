/*
 * Runs taxi meter runtime initialisation with the context, as a suspend call.
 */
package com.valmevia.dir.android

import android.content.Context

internal suspend fun taxiWorkspaceStartup(context: Context) {
    TaxiMeterRuntime.initialise(context)
}
