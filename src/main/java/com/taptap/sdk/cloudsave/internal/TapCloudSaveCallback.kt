/*
 * Listener told the result code after every cloud-save request finishes.
 */
package com.taptap.sdk.cloudsave.internal

/**
 * Hears the result code of every cloud-save request: 0 for success.
 */
interface TapCloudSaveCallback {
    fun onResult(resultCode: Int)
}
