/*
 * Deletes the partner with the given partner's id from the offline store.
 */
package com.valmevia.dir.android

internal suspend fun deletePartnerAction(viewModel: DirViewModel, partner: Partner) {
    viewModel.offline.deletePartner(partner.id)
}
