/*
 * Applies a freshly confirmed portal session to the app state. Cached business data is kept only
 * when the user id, email, active organization id, capabilities and workspace grants all equal the
 * previous session's.
 */
@file:JvmName("SessionContractKt")

package com.valmevia.dir.android

/** Account or company changes never reuse cached business data. */
fun DirState.withPortalSession(value: Session): DirState =
    if (session?.userId == value.userId &&
        session?.email == value.email &&
        session?.org?.id == value.org.id &&
        session?.capabilities == value.capabilities &&
        session?.workspaceGrants == value.workspaceGrants
    ) {
        copy(session = value, loading = false)
    } else {
        // Any difference, including no previous session, clears partners, catalogue, invoices,
        // stats, settings, selection and stock. Emails compare case-sensitively here.
        copy(
            session = value,
            loading = false,
            partners = emptyList(),
            catalogue = emptyList(),
            invoices = emptyList(),
            stats = DashboardStats(),
            furs = FursStatus(),
            settingsLoaded = false,
            invoiceSettings = InvoiceSettings(),
            selectedInvoice = null,
            message = null,
            stock = null,
            invoiceDefaults = InvoiceDefaults(),
        )
    }
