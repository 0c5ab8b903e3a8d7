/*
 * Exception carrying a numeric status, a string code and a message.
 */
package com.valmevia.dir.android

class ApiException(val status: Int, val code: String, override val message: String) : Exception(message)
