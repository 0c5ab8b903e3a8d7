/*
 * Fetches the bank overview, turning any thrown exception but cancellation into a failed Result.
 */
package com.valmevia.dir.android

import kotlin.Result
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DirViewModel.bankOverviewResult(): Result<BankOverview> = runCatching { api.bankOverview() }.onFailure { if (it is CancellationException) throw it }
