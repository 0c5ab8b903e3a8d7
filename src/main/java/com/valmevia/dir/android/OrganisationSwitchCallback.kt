/*
 * Adapts the view model's organisation switch into a (Long) -> Unit callback.
 */
package com.valmevia.dir.android

internal class OrganisationSwitchCallback(
    private val model: DirViewModel,
) : Function1<Long, Unit> {
    override operator fun invoke(orgId: Long) {
        model.switchOrg(orgId)
    }
}
