package com.valmevia.dir.android

// Without a QR token the pass is looked up by its normalized licence plate.
internal suspend fun DirViewModel.findAccessPassByPlate(token: String?, plate: String): AccessPass? = if (token == null) offline.accessPasses().firstOrNull { pass -> AccessPassPolicy.normalizedPlate(pass.licensePlate) == plate && !plate.isBlank() } else offline.accessPassByToken(token)
