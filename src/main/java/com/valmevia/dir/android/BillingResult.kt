/*
 * Fetches the billing summary, turning any thrown exception into a failed Result.
 */
package com.valmevia.dir.android

import kotlin.Result

internal suspend fun DirViewModel.billingResult(): Result<BillingSummary> = runCatching { api.billing() }
