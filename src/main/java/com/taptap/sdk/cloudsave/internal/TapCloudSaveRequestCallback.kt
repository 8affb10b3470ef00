/*
 * Every success method has an empty default, so an implementer overrides only the one its request
 * calls, while onRequestError must always be implemented.
 */
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData

/**
 * One request's answer. Each caller overrides its own result and onRequestError.
 */
interface TapCloudSaveRequestCallback {
    fun onArchiveCreated(archive: ArchiveData) {}

    fun onArchiveUpdated(archive: ArchiveData) {}

    fun onArchiveDeleted(archive: ArchiveData) {}

    fun onArchiveListResult(archiveDataList: List<ArchiveData>) {}

    fun onArchiveDataResult(archiveData: ByteArray) {}

    fun onArchiveCoverResult(coverData: ByteArray) {}

    fun onRequestError(errorCode: Int, errorMessage: String)
}
