package com.taptap.sdk.kit.internal.extensions

import org.json.JSONObject

/**
 * The map as JSON object text.
 */
fun Map<String, Any?>.jsonString(): String = JSONObject(this).toString()
