/*
 * Function object forwarding each PremiseDevice it receives to the view model's
 * setPreferredPremiseDevice.
 */
package com.valmevia.dir.android

internal class PreferredPremiseDeviceRef(
    private val receiver: DirViewModel,
) : (PremiseDevice) -> Unit {
    override fun invoke(p1: PremiseDevice) {
        receiver.setPreferredPremiseDevice(p1)
    }
}
