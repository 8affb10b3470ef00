/*
 * Holds the one Json configuration that encoding and decoding share.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    /**
     * Unknown keys are skipped, so newer server or engine fields don't break decoding.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        // Writes fields even when they hold their default values.
        encodeDefaults = true
    }
}
