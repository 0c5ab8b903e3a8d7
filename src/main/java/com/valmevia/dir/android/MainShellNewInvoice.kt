/*
 * Wraps the view model's newInvoice call as a no-argument function object.
 */
package com.valmevia.dir.android

internal class MainShellNewInvoice(
    private val vm: DirViewModel,
) : Function0<Unit> {
                                    override fun invoke() { vm.newInvoice() }
                                }
