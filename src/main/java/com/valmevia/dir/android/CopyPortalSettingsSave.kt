/*
 * Passes the given invoice settings unchanged to the offline store to save.
 */
package com.valmevia.dir.android

internal suspend fun copyPortalSettingsSave(
    viewModel: DirViewModel,
    portalSettings: InvoiceSettings,
) {
    viewModel.offline.saveInvoiceSettings(portalSettings)
}
