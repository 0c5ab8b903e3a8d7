/*
 * Wraps IntakeContract.purposeLabel as a (String) -> CharSequence function object for passing as a
 * mapper.
 */
package com.valmevia.dir.android

object PurposeLabelMapper : (String) -> CharSequence { override fun invoke(value: String) = IntakeContract.purposeLabel(value) }
