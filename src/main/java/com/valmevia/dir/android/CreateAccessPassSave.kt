/*
 * Saves an access pass through the offline store and returns what that call yields.
 */
package com.valmevia.dir.android

internal suspend fun createAccessPassSave(viewModel: DirViewModel, pass: AccessPass) = viewModel.offline.saveAccessPass(pass)
