/*
 * Renders an invoice as a PDF file, preferring its seller snapshot over current invoice settings.
 */
package com.valmevia.dir.android

import android.app.Application

import java.io.File

internal suspend fun DirViewModel.invoicePdf(current: Invoice): File =
    NativeInvoicePdfRenderer.render(getApplication<Application>(), current, current.sellerSnapshot ?: state.invoiceSettings)
