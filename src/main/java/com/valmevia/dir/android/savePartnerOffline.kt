/*
 * Saves a partner offline and returns what the store hands back.
 */
package com.valmevia.dir.android

internal fun DirViewModel.savePartnerOffline(partner: Partner): Partner = offline.savePartner(partner)
