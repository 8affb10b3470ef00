/*
 * A single-method interface, so Java callers can supply it as a lambda.
 */
package com.taptap.sdk.kit.internal.enginebridge

/**
 * Implemented by the game engine: receives each asynchronous result as JSON text.
 */
interface EngineBridgeCallback {
    fun onResult(result: String)
}
