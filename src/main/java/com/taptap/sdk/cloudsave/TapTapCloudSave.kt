/*
 * Sends archive requests to a cloud-save server over HttpURLConnection and maps each outcome to an
 * integer code. Each public call queues one job on a single daemon thread, so requests run one at
 * a time in call order, and callbacks are invoked on that thread. A job builds its body, with
 * local files read and base64-encoded. send then performs the HTTP exchange and turns a non-2xx
 * reply or an IOException into CloudSaveException. request turns that exception into
 * onRequestError plus the code passed to the registered listener.
 */
package com.taptap.sdk.cloudsave

import android.util.Base64
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The cloud-save client. Each request runs on one background thread against the server at
 * [serverUrl], answers its own callback, then tells the registered [TapCloudSaveCallback], if any,
 * its result code. Registering again replaces the earlier callback.
 *
 * Server protocol: JSON bodies; file and cover travel as base64 text. POST /archives creates,
 * PUT /archives/{uuid} updates, DELETE /archives/{uuid} deletes, GET /archives lists, GET
 * /archives/{uuid}/file?fileId= and /cover?fileId= give the raw bytes. An error reply carries
 * {"code","message"}.
 */
object TapTapCloudSave {
    /**
     * Local failures are negative. A server error passes its own code, or the HTTP status when it
     * gives none, so those codes sit alongside these.
     */
    const val RESULT_SUCCESS = 0
    const val ERROR_LOCAL_FILE = -1
    const val ERROR_NETWORK = -2

    private const val TAG = "TapTapCloudSave"

    /**
     * The cloud-save server's address, such as http://127.0.0.1:8080. No address is built in: until
     * the app sets one, every request fails with [ERROR_NETWORK].
     */
    @JvmStatic
    @Volatile
    var serverUrl: String? = null

    /**
     * Volatile because it is set on the caller's thread and read on the worker thread after each
     * request.
     */
    @Volatile
    private var registered: TapCloudSaveCallback? = null
    /**
     * A daemon thread, so queued work does not keep the VM from exiting.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TapCloudSave").apply { isDaemon = true }
    }

    /**
     * Carries the code that request hands to both callbacks.
     */
    private class CloudSaveException(val code: Int, message: String) : Exception(message)

    @JvmStatic
    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) {
        registered = callback
    }

    @JvmStatic
    fun unregisterCloudSaveCallback(callback: TapCloudSaveCallback) {
        // An identity check: unregistering a callback that was already replaced leaves the newer
        // one in place.
        if (registered === callback) registered = null
    }

    @JvmStatic
    fun createArchive(
        metadata: ArchiveMetadata,
        archiveFilePath: String,
        archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ) = request(callback) {
        // The body, and so both file reads, is built before any connection opens, so an unreadable
        // file fails with ERROR_LOCAL_FILE without contacting the server.
        callback.onArchiveCreated(decodeArchive(send("POST", "/archives", archiveBody(metadata, archiveFilePath, archiveCoverPath))))
    }

    @JvmStatic
    fun updateArchive(
        archiveUUID: String,
        metadata: ArchiveMetadata,
        archiveFilePath: String,
        archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ) = request(callback) {
        val body = archiveBody(metadata, archiveFilePath, archiveCoverPath)
        callback.onArchiveUpdated(decodeArchive(send("PUT", "/archives/${encode(archiveUUID)}", body)))
    }

    @JvmStatic
    fun deleteArchive(archiveUUID: String, callback: TapCloudSaveRequestCallback) = request(callback) {
        callback.onArchiveDeleted(decodeArchive(send("DELETE", "/archives/${encode(archiveUUID)}", null)))
    }

    @JvmStatic
    fun getArchiveList(callback: TapCloudSaveRequestCallback) = request(callback) {
        // String(bytes) decodes as UTF-8, and the reply must be a JSON array of archives.
        val reply = String(send("GET", "/archives", null))
        callback.onArchiveListResult(TapJson.json.decodeFromString(ListSerializer(ArchiveData.serializer()), reply))
    }

    @JvmStatic
    fun getArchiveData(archiveUUID: String, archiveFileID: String, callback: TapCloudSaveRequestCallback) =
        request(callback) {
            // The file bytes are handed over as received, not base64-decoded.
            callback.onArchiveDataResult(send("GET", "/archives/${encode(archiveUUID)}/file?fileId=${encode(archiveFileID)}", null))
        }

    @JvmStatic
    fun getArchiveCover(archiveUUID: String, archiveFileID: String, callback: TapCloudSaveRequestCallback) =
        request(callback) {
            callback.onArchiveCoverResult(send("GET", "/archives/${encode(archiveUUID)}/cover?fileId=${encode(archiveFileID)}", null))
        }

    /**
     * Runs the exchange in the background; it answers the callback on success. A failure answers
     * onRequestError instead. Either way the registered callback hears the code.
     */
    private fun request(callback: TapCloudSaveRequestCallback, exchange: () -> Unit) {
        executor.execute {
            // The exchange invokes its success callback itself, and the code is RESULT_SUCCESS
            // only if it returned without throwing CloudSaveException.
            val code = try {
                exchange()
                RESULT_SUCCESS
            } catch (e: CloudSaveException) {
                TapLogger.logw(TAG, "request failed: ${e.code} ${e.message}")
                callback.onRequestError(e.code, e.message ?: "")
                e.code
            }
            // Read after the exchange, so a callback registered meanwhile hears this result.
            registered?.onResult(code)
        }
    }

    private fun archiveBody(metadata: ArchiveMetadata, filePath: String, coverPath: String?): String {
        // Metadata is encoded with TapJson, which writes defaults, so summary, extra and playtime
        // are always present; the cover key is left out when coverPath is null.
        val body = JSONObject()
            .put("metadata", JSONObject(TapJson.json.encodeToString(ArchiveMetadata.serializer(), metadata)))
            .put("file", readBase64(filePath))
        if (coverPath != null) {
            body.put("cover", readBase64(coverPath))
        }
        return body.toString()
    }

    private fun readBase64(path: String): String {
        val bytes = try {
            File(path).readBytes()
        } catch (e: IOException) {
            throw CloudSaveException(ERROR_LOCAL_FILE, "Cannot read $path: ${e.message}")
        }
        // NO_WRAP keeps the base64 on one line, with no newlines inside the JSON string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun decodeArchive(reply: ByteArray): ArchiveData =
        TapJson.json.decodeFromString(ArchiveData.serializer(), String(reply))

    /**
     * Form encoding, so '/', '?' or '&' in an id cannot split the path or query.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * @return the body of a successful reply
     */
    private fun send(method: String, path: String, body: String?): ByteArray {
        val base = serverUrl?.trimEnd('/') ?: throw CloudSaveException(ERROR_NETWORK, "Cloud-save server address is not set")
        try {
            val conn = URL(base + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                // Ten seconds each for connecting and for reading, in milliseconds.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written as UTF-8, matching the header.
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading the status sends the request and waits for the reply; a refused
                // connection or a timeout throws IOException here, which is mapped below.
                val status = conn.responseCode
                if (status in 200..299) {
                    return conn.inputStream.use { it.readBytes() }
                }
                // An absent, empty or non-JSON error body leaves an empty object, so a bare 404
                // becomes code 404 with message "HTTP 404".
                val error = conn.errorStream?.use { String(it.readBytes()) }.orEmpty()
                val json = try {
                    JSONObject(error)
                } catch (e: Exception) {
                    JSONObject()
                }
                // CloudSaveException is not an IOException, so it passes the outer catch with the
                // server's code intact.
                throw CloudSaveException(json.optInt("code", status), json.optString("message", "HTTP $status"))
            } finally {
                // Runs on every path, including the throw above.
                conn.disconnect()
            }
        } catch (e: IOException) {
            throw CloudSaveException(ERROR_NETWORK, "Cloud-save server unreachable: ${e.message}")
        }
    }
}
