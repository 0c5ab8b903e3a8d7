/*
 * Wraps an ApiException with a reason, keeping its message and cause.
 */
package com.valmevia.dir.android

class LocalOriginalRefusal(val reason: String, cause: ApiException) :
    Exception(cause.message, cause)
