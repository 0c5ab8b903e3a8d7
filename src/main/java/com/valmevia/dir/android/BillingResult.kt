/*
 * Fetches the billing summary, turning any thrown exception but cancellation into a failed Result.
 */
package com.valmevia.dir.android

import kotlin.Result
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DirViewModel.billingResult(): Result<BillingSummary> = runCatching { api.billing() }.onFailure { if (it is CancellationException) throw it }
