/*
 * Immutable description of an app version offered for update, with its SHA-256 value.
 */
package com.valmevia.dir.android

data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val releasePageUrl: String,
    val sha256: String
)
