/*
 * Decodes a JSON request string from Unreal Engine, checks the request against the target method's
 * flags, and hands the inner params to one private handler per cloud-save operation. Each async
 * handler validates its own fields, starts the TapTapCloudSave call with an anonymous request
 * callback, and returns the acknowledgement at once. The real outcome reaches the engine later
 * through EngineBridgeCallback.onResult as serialized ArchiveData, a list, Base64 bytes, or an
 * errorCode/errorMessage pair. The only shared state is registeredCallback, which lets unregister
 * remove the same listener instance that register installed. Exceptions at any step become a
 * {"success":false,...} string instead of propagating.
 */
package com.taptap.sdk.cloudsave.internal.ue

import android.app.Activity
import android.util.Base64
import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.extensions.jsonString
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * Unified router for Unreal Engine to invoke TapTap CloudSave SDK methods.
 *
 * The engine serializes a request into a generic JSON object → route() parses and dispatches →
 * invokes the real TapCloudSave SDK API → async results are returned via EngineBridgeCallback.
 *
 * Supported methods:
 * - registerCloudSaveCallback    (async, no params)
 * - unregisterCloudSaveCallback  (sync, no params)
 * - createArchive                (async)
 * - updateArchive                (async)
 * - deleteArchive                (async)
 * - getArchiveList               (async, no params)
 * - getArchiveData               (async)
 * - getArchiveCover              (async)
 *
 * Request JSON schema:
 * ```
 * {
 *     "method": "<methodName>",
 *     "params": "<JSON string of specific params for that method>"
 * }
 * ```
 */
internal object TapCloudSaveUERouter {

    /**
     * Tag for this object's own log lines; payload decode failures are logged under "TapJson"
     * instead.
     */
    private const val TAG = "TapCloudSaveUERouter"

    // Strong reference to the active callback registered by the engine.
    // registerCloudSaveCallback replaces any previous callback when called again;
    // unregisterCloudSaveCallback clears this reference.
    private var registeredCallback: TapCloudSaveCallback? = null

    // ========== Enums ==========

    /**
     * Enum of supported method names.
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean,
        val requiresParams: Boolean,
        val isAsync: Boolean
    ) {
        // Callbacks & lifecycle
        REGISTER_CLOUD_SAVE_CALLBACK("registerCloudSaveCallback", false, false, true),
        /**
         * This is the only entry whose isAsync is false, so route accepts a null callback for it
         * alone. Only this entry, register and getArchiveList have requiresParams false.
         */
        UNREGISTER_CLOUD_SAVE_CALLBACK("unregisterCloudSaveCallback", false, false, false),

        // Data operations
        CREATE_ARCHIVE("createArchive", false, true, true),
        UPDATE_ARCHIVE("updateArchive", false, true, true),
        DELETE_ARCHIVE("deleteArchive", false, true, true),
        /**
         * No params are needed, so any params the engine sends for this method are accepted but
         * ignored.
         */
        GET_ARCHIVE_LIST("getArchiveList", false, false, true),
        GET_ARCHIVE_DATA("getArchiveData", false, true, true),
        GET_ARCHIVE_COVER("getArchiveCover", false, true, true);

        companion object {
            /**
             * Matches methodName exactly and case-sensitively by scanning values(). For example,
             * "createArchive" gives CREATE_ARCHIVE, but "CreateArchive" gives null, which route
             * reports as "Unknown method: CreateArchive".
             */
            fun fromString(methodName: String): RouteMethod? {
                return values().find { it.methodName == methodName }
            }
        }
    }

    // ========== Request Model ==========

    /**
     * Route request model.
     *
     * @property method The SDK method to call.
     * @property params JSON params specific to the method (nullable = no params).
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    // ========== Route Method ==========

    /**
     * Unified route method.
     *
     * Parses the outer RouteRequest to get the method name, then dispatches to the actual SDK method.
     *
     * @param activity The current Android Activity, or null if unavailable.
     * @param requestJson The full route request JSON.
     * @param callback Engine callback for async results (may be null for sync methods).
     * @return JSON string with the sync result, or {"success":true,"async":true} for async calls.
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String, callback: EngineBridgeCallback?): String {
        /**
         * The early returns inside this try exit route directly, so they skip the closing log
         * lines. Anything thrown further down is turned into an error response by the outer catch
         * rather than reaching the engine.
         */
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapCloudSaveUERouter.route START")
            // The whole raw request is logged here without truncation; only params is shortened at
            // the later log line.
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")

            // Parse outer RouteRequest
            val routeRequest = if (requestJson.isNotEmpty()) {
                // A malformed request, or one with no "method" key, is logged and collapsed to
                // null. It then gets the same error response as an empty string.
                try {
                    TapJson.json.decodeFromString<RouteRequest>(requestJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                // An empty request skips decoding entirely and is treated like a parse failure.
                null
            }

            if (routeRequest == null) {
                return createErrorResponse("Failed to parse route request")
            }

            val methodName = routeRequest.method
            // params is itself a JSON string nested inside the request, so it arrives
            // double-encoded. Example:
            // {"method":"deleteArchive","params":"{\"archiveUUID\":\"abc\"}"} yields paramsJson
            // {"archiveUUID":"abc"}.
            val paramsJson = routeRequest.params

            // Only the first 200 characters of params are logged; a missing params prints as
            // "null".
            TapLogger.logi(TAG, "Method: $methodName, Params: ${paramsJson?.take(200)}")

            // Resolve method enum
            val routeMethod = RouteMethod.fromString(methodName)
                ?: return createErrorResponse("Unknown method: $methodName")

            // Validate required parameters
            if (routeMethod.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${routeMethod.methodName}")
            }
            // Only a missing or empty params is rejected here. A params of "{}" passes this check
            // and is then rejected by the handler's own field checks, e.g. "archiveUUID is
            // required".
            if (routeMethod.requiresParams && paramsJson.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${routeMethod.methodName}")
            }
            // Together with the params check, this guarantees that every callback!! and
            // paramsJson!! in the dispatch below refers to a value already checked for its method.
            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
            }

            // Dispatch to the appropriate method
            val result = when (routeMethod) {
                RouteMethod.REGISTER_CLOUD_SAVE_CALLBACK ->
                    registerCloudSaveCallback(callback!!)

                RouteMethod.UNREGISTER_CLOUD_SAVE_CALLBACK ->
                    unregisterCloudSaveCallback()

                RouteMethod.CREATE_ARCHIVE ->
                    createArchive(paramsJson!!, callback!!)

                RouteMethod.UPDATE_ARCHIVE ->
                    updateArchive(paramsJson!!, callback!!)

                RouteMethod.DELETE_ARCHIVE ->
                    deleteArchive(paramsJson!!, callback!!)

                RouteMethod.GET_ARCHIVE_LIST ->
                    getArchiveList(callback!!)

                RouteMethod.GET_ARCHIVE_DATA ->
                    getArchiveData(paramsJson!!, callback!!)

                RouteMethod.GET_ARCHIVE_COVER ->
                    getArchiveCover(paramsJson!!, callback!!)
            }

            // Reached even when a handler returned an error response, because handlers report
            // failures through their return value instead of throwing.
            TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}, result: $result")
            TapLogger.logi(TAG, "========================================")
            result

        } catch (e: Exception) {
            // Catches anything the handlers did not catch, such as an exception thrown while
            // building the logs or resolving the method.
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            createErrorResponse("Route error: ${e.message}")
        }
    }

    // ========== Method Implementations ==========

    private fun registerCloudSaveCallback(callback: EngineBridgeCallback): String {
        // Unlike the per-request handlers, this wraps the engine callback in a listener that the
        // SDK keeps. The engine callback can therefore receive results for as long as the listener
        // stays registered.
        return try {
            TapLogger.logi(TAG, "registerCloudSaveCallback: registering")

            // Only a warning is logged; registration continues and overwrites the stored
            // reference.
            if (registeredCallback != null) {
                TapLogger.logw(
                    TAG,
                    "registerCloudSaveCallback called while one is already registered; previous will be replaced"
                )
            }

            val cb = object : TapCloudSaveCallback {
                override fun onResult(resultCode: Int) {
                    // Each result code is forwarded as JSON built from a single-entry map with the
                    // key resultCode.
                    callback.onResult(mapOf("resultCode" to resultCode).jsonString())
                }
            }
            // The exact instance is stored so that unregisterCloudSaveCallback can pass the same
            // object back to the SDK.
            registeredCallback = cb
            TapTapCloudSave.registerCloudSaveCallback(cb)

            TapLogger.logi(TAG, "registerCloudSaveCallback: registered")
            // The acknowledgement is returned immediately; result codes arrive whenever the SDK
            // invokes onResult.
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "registerCloudSaveCallback error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun unregisterCloudSaveCallback(): String {
        return try {
            // A local copy is read once, so the SDK call and the null check use the same instance.
            val toUnregister = registeredCallback
            if (toUnregister != null) {
                TapTapCloudSave.unregisterCloudSaveCallback(toUnregister)
                // The reference is cleared only after the SDK call returns. If that call throws,
                // the field keeps its value and an error response is returned.
                registeredCallback = null
                TapLogger.logi(TAG, "unregisterCloudSaveCallback: callback unregistered")
            } else {
                TapLogger.logi(TAG, "unregisterCloudSaveCallback: no callback registered, skipping")
            }
            // Returns the plain success response with no async flag, because no engine callback is
            // involved. This also happens when nothing was registered.
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "unregisterCloudSaveCallback error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun createArchive(paramsJson: String, callback: EngineBridgeCallback): String {
        return try {
            val json = JSONObject(paramsJson)
            // Missing keys become "". If a value is a nested JSON object instead of a string,
            // optString returns its JSON text, so metadata may be given either way.
            val archiveMetadataJson = json.optString("archiveMetadata", "")
            val archiveFilePath = json.optString("archiveFilePath", "")
            val archiveCoverPath = json.optString("archiveCoverPath", "")
                .takeIf { it.isNotEmpty() }

            // The checks run in order, metadata first and then the file path, so only the first
            // missing field is reported.
            if (archiveMetadataJson.isBlank()) {
                return createErrorResponse("archiveMetadata is required")
            }
            if (archiveFilePath.isBlank()) {
                return createErrorResponse("archiveFilePath is required")
            }

            val archiveMetadata = if (archiveMetadataJson.isNotEmpty()) {
                try {
                    // The metadata text must decode as ArchiveMetadata. A decode failure is logged
                    // and becomes null, which stops the request before any SDK call.
                    TapJson.json.decodeFromString<ArchiveMetadata>(archiveMetadataJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
            if (archiveMetadata == null) {
                return createErrorResponse("Failed to parse archiveMetadata")
            }

            TapTapCloudSave.createArchive(
                archiveMetadata,
                archiveFilePath,
                archiveCoverPath,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveCreated(archive: ArchiveData) {
                        // On success the engine receives the created archive serialized with
                        // ArchiveData's serializer.
                        callback.onResult(TapJson.json.encodeToString(ArchiveData.serializer(), archive))
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        // SDK failures reach the engine through the same callback as success,
                        // distinguished only by the errorCode and errorMessage keys.
                        callback.onResult(buildErrorJson(errorCode, errorMessage))
                    }
                }
            )
            // This return happens before the SDK result exists; the engine must wait for
            // callback.onResult to learn the outcome.
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "createArchive error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun updateArchive(paramsJson: String, callback: EngineBridgeCallback): String {
        return try {
            val json = JSONObject(paramsJson)
            // Uses the same field extraction as createArchive, plus the archive's UUID, which must
            // also be non-blank.
            val archiveUUID = json.optString("archiveUUID", "")
            val archiveMetadataJson = json.optString("archiveMetadata", "")
            val archiveFilePath = json.optString("archiveFilePath", "")
            val archiveCoverPath = json.optString("archiveCoverPath", "")
                .takeIf { it.isNotEmpty() }

            // The validation order is UUID, then metadata, then file path; the first failing field
            // is the only one reported.
            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }
            if (archiveMetadataJson.isBlank()) {
                return createErrorResponse("archiveMetadata is required")
            }
            if (archiveFilePath.isBlank()) {
                return createErrorResponse("archiveFilePath is required")
            }

            val archiveMetadata = if (archiveMetadataJson.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<ArchiveMetadata>(archiveMetadataJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
            if (archiveMetadata == null) {
                return createErrorResponse("Failed to parse archiveMetadata")
            }

            // Arguments are passed positionally in the order UUID, metadata, file path, then the
            // optional cover path.
            TapTapCloudSave.updateArchive(
                archiveUUID,
                archiveMetadata,
                archiveFilePath,
                archiveCoverPath,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveUpdated(archive: ArchiveData) {
                        callback.onResult(TapJson.json.encodeToString(ArchiveData.serializer(), archive))
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        callback.onResult(buildErrorJson(errorCode, errorMessage))
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "updateArchive error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun deleteArchive(paramsJson: String, callback: EngineBridgeCallback): String {
        return try {
            val json = JSONObject(paramsJson)
            // Deletion needs only the UUID; any other keys in params are ignored.
            val archiveUUID = json.optString("archiveUUID", "")
            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }

            TapTapCloudSave.deleteArchive(
                archiveUUID,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveDeleted(archive: ArchiveData) {
                        // The deleted archive's data is sent back in the same serialized form as
                        // for create and update.
                        callback.onResult(TapJson.json.encodeToString(ArchiveData.serializer(), archive))
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        callback.onResult(buildErrorJson(errorCode, errorMessage))
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "deleteArchive error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun getArchiveList(callback: EngineBridgeCallback): String {
        return try {
            TapTapCloudSave.getArchiveList(
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveListResult(archiveDataList: List<ArchiveData>) {
                        callback.onResult(
                            TapJson.json.encodeToString(ListSerializer(ArchiveData.serializer()), archiveDataList)
                        )
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        callback.onResult(buildErrorJson(errorCode, errorMessage))
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getArchiveList error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun getArchiveData(paramsJson: String, callback: EngineBridgeCallback): String {
        return try {
            val json = JSONObject(paramsJson)
            val archiveUUID = json.optString("archiveUUID", "")
            // The archive UUID and the file ID are both required; the UUID is checked first.
            val archiveFileID = json.optString("archiveFileID", "")

            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }
            if (archiveFileID.isBlank()) {
                return createErrorResponse("archiveFileID is required")
            }

            TapTapCloudSave.getArchiveData(
                archiveUUID,
                archiveFileID,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveDataResult(archiveData: ByteArray) {
                        callback.onResult(
                            mapOf("data" to Base64.encodeToString(archiveData, Base64.NO_WRAP)).jsonString()
                        )
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        callback.onResult(buildErrorJson(errorCode, errorMessage))
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getArchiveData error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun getArchiveCover(paramsJson: String, callback: EngineBridgeCallback): String {
        return try {
            val json = JSONObject(paramsJson)
            val archiveUUID = json.optString("archiveUUID", "")
            // Validation matches getArchiveData: both the UUID and the file ID must be non-blank.
            val archiveFileID = json.optString("archiveFileID", "")

            if (archiveUUID.isBlank()) {
                return createErrorResponse("archiveUUID is required")
            }
            if (archiveFileID.isBlank()) {
                return createErrorResponse("archiveFileID is required")
            }

            TapTapCloudSave.getArchiveCover(
                archiveUUID,
                archiveFileID,
                object : TapCloudSaveRequestCallback {
                    override fun onArchiveCoverResult(coverData: ByteArray) {
                        // Cover bytes use the same {"data": Base64} shape as archive data, so the
                        // engine decodes both the same way.
                        callback.onResult(
                            mapOf("data" to Base64.encodeToString(coverData, Base64.NO_WRAP)).jsonString()
                        )
                    }

                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        callback.onResult(buildErrorJson(errorCode, errorMessage))
                    }
                }
            )
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getArchiveCover error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ========== Helper Methods ==========

    /**
     * Execute a method safely with try-catch.
     */
    private inline fun safeExecute(methodName: String, block: () -> String): String {
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Build an error JSON string with errorCode and errorMessage.
     */
    internal fun buildErrorJson(errorCode: Int, errorMsg: String): String {
        // Serializes a two-entry map with jsonString. Being internal, this helper can also be
        // called from elsewhere in the module.
        return mapOf(
            "errorCode" to errorCode,
            "errorMessage" to errorMsg
        ).jsonString()
    }

    /**
     * Create a success response.
     */
    private fun createSuccessResponse(): String {
        // Fixed literal for synchronous success with no payload.
        return """{"success":true}"""
    }

    /**
     * Create an async response.
     */
    private fun createAsyncResponse(): String {
        // The async flag tells the engine that the final result will come through the callback and
        // not in this return value.
        return """{"success":true,"async":true}"""
    }

    /**
     * Create an error response.
     */
    private fun createErrorResponse(message: String): String {
        // JSONObject.quote escapes quotes, backslashes and control characters and adds the
        // surrounding quotes. For example, the message x"y becomes
        // {"success":false,"message":"x\"y"}, which stays valid JSON.
        return """{"success":false,"message":${JSONObject.quote(message)}}"""
    }
}
