/*
 * Fetches the bank overview, turning any thrown exception into a failed Result.
 */
package com.valmevia.dir.android

import kotlin.Result

internal suspend fun DirViewModel.bankOverviewResult(): Result<BankOverview> = runCatching { api.bankOverview() }
