/*
 * Lifecycle stages of the meter; withFix accepts location fixes only in Tracking.
 */
package com.valmevia.dir.android

enum class TaxiMeterStage {
    Idle, Tracking, Stopping, Completed, Error
}
