package com.taptap.sdk.cloudsave

import kotlinx.serialization.Serializable

/**
 * What the game says of an archive when it saves one.
 */
@Serializable
data class ArchiveMetadata(
    val name: String,
    val summary: String = "",
    val extra: String = "",
    val playtime: Long = 0
)

/**
 * An archive as the server keeps it: its uuid, the id of its current file, its metadata and the
 * sizes of its file and cover.
 */
@Serializable
data class ArchiveData(
    val uuid: String,
    val fileId: String,
    val name: String = "",
    val summary: String = "",
    val extra: String = "",
    val playtime: Long = 0,
    val saveSize: Int = 0,
    val coverSize: Int = 0
)
