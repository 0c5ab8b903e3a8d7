/*
 * Derives a session's edition and main workspace, and decides for each device workspace whether
 * this installation may use it, returning a title and detail text for display.
 * workspaceEntitlement tries its rules in a fixed order: invoicing, missing session, portal
 * grants, main package, then capabilities and billing add-ons. The first rule that applies
 * returns.
 */
package com.valmevia.dir.android

import java.util.Locale

val Session.edition: DirEdition get() = DirProductCatalog.edition(org.plan, level)

val Session.primaryWorkspace: DeviceWorkspace
    get() {
        // Both the org plan and the plan label are normalised, so " Dir Fleet " becomes
        // "dir_fleet"; a match counts with or without the "dir_" prefix.
        val designated = listOf(org.plan, planLabel).map { it.trim().lowercase(Locale.ROOT).replace(' ', '_') }
        // The first matching workspace in declaration order wins, and Invoicing is both excluded
        // from matching and used as the fallback.
        return DeviceWorkspace.entries.firstOrNull { workspace ->
            workspace != DeviceWorkspace.Invoicing &&
                designated.any { plan -> plan in workspace.addonKeys || plan.removePrefix("dir_") in workspace.addonKeys }
        } ?: DeviceWorkspace.Invoicing
    }

fun workspaceEntitlement(
    workspace: DeviceWorkspace,
    session: Session?,
    billing: BillingSummary?,
    installationId: String,
): WorkspaceEntitlement {
    if (workspace == DeviceWorkspace.Invoicing) {
        return WorkspaceEntitlement(true, "OSNOVNI dIR", "Računi in poslovanje so del izbranega paketa dIR.")
    }
    if (session == null) {
        return WorkspaceEntitlement(false, "POTREBNA AKTIVACIJA", "Samostojni profil nima potrjene licence za namenski vmesnik te naprave.")
    }
    // A grants list, even an empty one, decides on its own. The first grant for one of the
    // workspace's add-on keys with status active, trial or past_due must list this installation
    // id, and later rules are never reached.
    session.workspaceGrants?.let { grants ->
        val grant = grants.firstOrNull { it.key in workspace.addonKeys && it.status in setOf("active", "trial", "past_due") }
        val assigned = grant != null && installationId in grant.assignedDeviceIds
        val title = if (assigned) "DODELJENA NAPRAVA" else "POTREBNA DODELITEV"
        val detail = if (assigned) "Portal je tej namestitvi dodelil ${workspace.title}." else "Administrator mora tej namestitvi dodeliti kupljeni vmesnik v Naprava."
        return WorkspaceEntitlement(assigned, title, detail)
    }
    if (session.primaryWorkspace == workspace) {
        return WorkspaceEntitlement(true, "GLAVNI PAKET", "${workspace.title} je glavni paket tega računa in vključuje namenski vmesnik naprave.")
    }
    val capable = workspace.addonKeys.any { key -> session.capabilities.any { it == "$key.read" || it == "$key.device" } }
    val addon = billing?.addons?.firstOrNull { it.key.trim().lowercase(Locale.ROOT) in workspace.addonKeys }
    // Access is denied only when no "key.read" or "key.device" capability exists and either no
    // add-on matches or the add-on's device list excludes this installation; an empty device list
    // admits any installation.
    if (!capable && (addon == null || (addon.deviceIds.isNotEmpty() && installationId !in addon.deviceIds))) {
        return if (addon != null) {
            WorkspaceEntitlement(
                false,
                "KUPLJENO · NI DODELJENO",
                "Dodatek je kupljen za ${addon.quantity} naprav, vendar ta namestitev še ni dodeljena."
            )
        } else {
            WorkspaceEntitlement(
                false,
                "NA VOLJO",
                "Kupite ${workspace.title} kot glavni paket ali kot dodatek za eno napravo ob dIR Me, Lite, 365 ali Corp."
            )
        }
    }
    // A non-empty device list here means this installation is in it; an empty list, or access
    // through a capability alone, gets the quantity-licence text.
    val detail = if (addon != null && addon.deviceIds.isNotEmpty()) {
        "Ta namestitev je dodeljena kupljenemu dodatku ${workspace.title}."
    } else {
        "${workspace.title} je kupljen kot dodatek; portal uporablja prehodno količinsko licenco."
    }
    return WorkspaceEntitlement(true, "DODATEK · 1 NAPRAVA", detail)
}
