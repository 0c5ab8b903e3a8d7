/*
 * Lists the two taxi view modes: Driver and Passenger.
 */
package com.valmevia.dir.android

enum class TaxiView { Driver, Passenger }
