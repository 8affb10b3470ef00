/*
 * Tests a static JSON routing entry point for cloud saves against a local stub server. Each
 * request carries a method name and, optionally, params as a JSON string. Async methods reply
 * ASYNC at once and answer later through the given callback, while a registered result callback
 * also hears {"resultCode": n} for each result. setUp points the SDK at a fresh stub server on a
 * free port and writes a 3-byte save file and a 2-byte cover. tearDown unregisters the result
 * callback, since registration on the static router would otherwise outlive the test.
 */
package com.taptap.sdk.cloudsave.internal.ue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.stub.CloudSaveStubServer;
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TapCloudSaveUERouterTest {
    /**
     * The exact synchronous reply every accepted async method must give.
     */
    private static final String ASYNC = "{\"success\":true,\"async\":true}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudSaveStubServer server;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Collects every reply a routed call delivers through its callback.
     */
    private final EngineBridgeCallback engine = replies::add;
    private String file;
    private String cover;

    @Before
    public void setUp() throws Exception {
        server = new CloudSaveStubServer(0);
        TapTapCloudSave.setServerUrl(server.url());
        file = write("save.bin", new byte[]{1, 2, 3});
        cover = write("cover.png", new byte[]{9, 8});
    }

    @After
    public void tearDown() {
        // Unregistering takes no callback and is safe to repeat, as
        // registeredCallbackHearsEachResultUntilUnregistered shows.
        TapCloudSaveUERouter.route(null, "{\"method\":\"unregisterCloudSaveCallback\"}", null);
        server.stop();
    }

    private String write(String name, byte[] bytes) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    private static String request(String method, JSONObject params) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", method);
            // params goes in as a string, not a nested object, so the router must parse it a
            // second time; a bad string here triggers the "Error: " reply tested below.
            if (params != null) json.put("params", params.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return json.toString();
    }

    /** Routes an async call and waits for its callback. */
    private String call(String method, JSONObject params) throws Exception {
        assertEquals(ASYNC, TapCloudSaveUERouter.route(null, request(method, params), engine));
        // Five seconds is the limit for the callback; a timeout gives null, which the assert
        // reports with the method name.
        String reply = replies.poll(5, TimeUnit.SECONDS);
        assertTrue(method + " got no callback", reply != null);
        return reply;
    }

    private JSONObject archiveParams(String name, String uuid) throws Exception {
        JSONObject params = new JSONObject()
                .put("archiveMetadata", new JSONObject().put("name", name).put("summary", "level 3"))
                .put("archiveFilePath", file)
                .put("archiveCoverPath", cover);
        // The UUID is added only for calls that target an existing archive, such as updateArchive.
        return uuid == null ? params : params.put("archiveUUID", uuid);
    }

    @Test
    public void registeredCallbackHearsEachResultUntilUnregistered() throws Exception {
        EngineBridgeCallback resultCallback = results::add;
        assertEquals(ASYNC, TapCloudSaveUERouter.route(null, request("registerCloudSaveCallback", null), resultCallback));
        call("getArchiveList", null);
        // A successful call yields resultCode 0, and deleting an unknown UUID yields 404.
        assertEquals("{\"resultCode\":0}", results.poll(5, TimeUnit.SECONDS));
        call("deleteArchive", new JSONObject().put("archiveUUID", "nope"));
        assertEquals("{\"resultCode\":404}", results.poll(5, TimeUnit.SECONDS));

        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        // Registering a second callback replaces the first: later results reach only second, and
        // results stays empty.
        assertEquals(ASYNC, TapCloudSaveUERouter.route(null, request("registerCloudSaveCallback", null), second::add));
        call("getArchiveList", null);
        assertEquals("{\"resultCode\":0}", second.poll(5, TimeUnit.SECONDS));
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));

        String ok = "{\"success\":true}";
        // Unregistering twice succeeds both times, and afterwards no callback hears results.
        assertEquals(ok, TapCloudSaveUERouter.route(null, request("unregisterCloudSaveCallback", null), null));
        assertEquals(ok, TapCloudSaveUERouter.route(null, request("unregisterCloudSaveCallback", null), null));
        call("getArchiveList", null);
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertNull(second.poll(0, TimeUnit.MILLISECONDS));
    }

    @Test
    public void createListUpdateReadAndDeleteAnArchive() throws Exception {
        JSONObject created = new JSONObject(call("createArchive", archiveParams("slot 1", null)));
        String uuid = created.getString("uuid");
        assertEquals("slot 1", created.getString("name"));
        // saveSize matches the 3 bytes written in setUp.
        assertEquals(3, created.getInt("saveSize"));

        JSONArray list = new JSONArray(call("getArchiveList", null));
        assertEquals(1, list.length());
        assertEquals(uuid, list.getJSONObject(0).getString("uuid"));

        // Reassigning file makes archiveParams point the update at the new 4-byte file.
        file = write("save2.bin", new byte[]{4, 5, 6, 7});
        JSONObject updated = new JSONObject(call("updateArchive", archiveParams("slot 1b", uuid)));
        assertEquals("slot 1b", updated.getString("name"));
        String fileId = updated.getString("fileId");

        JSONObject ids = new JSONObject().put("archiveUUID", uuid).put("archiveFileID", fileId);
        assertEquals(Base64.encodeToString(new byte[]{4, 5, 6, 7}, Base64.NO_WRAP),
                new JSONObject(call("getArchiveData", ids)).getString("data"));
        // The expected value is the Base64 of the cover's two bytes {9, 8}.
        assertEquals("CQg=", new JSONObject(call("getArchiveCover", ids)).getString("data"));

        assertEquals(uuid, new JSONObject(call("deleteArchive", new JSONObject().put("archiveUUID", uuid))).getString("uuid"));
        assertEquals("[]", call("getArchiveList", null));
    }

    @Test
    public void failuresAnswerErrorCodeAndMessageThroughTheCallback() throws Exception {
        JSONObject missing = new JSONObject(call("getArchiveData",
                new JSONObject().put("archiveUUID", "nope").put("archiveFileID", "f")));
        assertEquals(404, missing.getInt("errorCode"));
        assertEquals("Archive not found", missing.getString("errorMessage"));

        // A path that doesn't exist must fail with ERROR_LOCAL_FILE; stopping the server below
        // makes the next call fail with ERROR_NETWORK.
        file = new File(folder.getRoot(), "gone.bin").getPath();
        JSONObject unreadable = new JSONObject(call("createArchive", archiveParams("x", null)));
        assertEquals(TapTapCloudSave.ERROR_LOCAL_FILE, unreadable.getInt("errorCode"));

        server.stop();
        JSONObject unreachable = new JSONObject(call("getArchiveList", null));
        assertEquals(TapTapCloudSave.ERROR_NETWORK, unreachable.getInt("errorCode"));
    }

    /**
     * Synchronous failures come back as {"success": false, "message": …}, and the message is
     * returned for comparison.
     */
    private static String syncError(String requestJson, EngineBridgeCallback callback) throws Exception {
        JSONObject reply = new JSONObject(TapCloudSaveUERouter.route(null, requestJson, callback));
        assertEquals(false, reply.getBoolean("success"));
        return reply.getString("message");
    }

    @Test
    public void badRequestsGetSynchronousErrors() throws Exception {
        assertEquals("Failed to parse route request", syncError("not json", engine));
        assertEquals("Failed to parse route request", syncError("", engine));
        // Method names are case-sensitive: "CreateArchive" is unknown.
        assertEquals("Unknown method: CreateArchive", syncError(request("CreateArchive", null), engine));
        assertEquals("Params is required for createArchive", syncError(request("createArchive", null), engine));
        assertEquals("Callback is required for async method: getArchiveList", syncError(request("getArchiveList", null), null));
        assertEquals("archiveFilePath is required",
                syncError(request("createArchive", archiveParams("x", null).put("archiveFilePath", " ")), engine));
        assertEquals("archiveUUID is required", syncError(request("updateArchive", archiveParams("x", null)), engine));
        assertEquals("archiveFileID is required",
                syncError(request("getArchiveCover", new JSONObject().put("archiveUUID", "u")), engine));
        // Metadata given as a string whose summary is a number fails to parse.
        assertEquals("Failed to parse archiveMetadata",
                syncError(request("createArchive", archiveParams("x", null).put("archiveMetadata", "{\"summary\":1}")), engine));
        // The replace turns the request into one whose params string is "[", which isn't valid
        // JSON, and the reply carries the exception text after "Error: ".
        assertTrue(syncError(request("deleteArchive", null).replace("}", ",\"params\":\"[\"}"), engine).startsWith("Error: "));
        // None of the rejected requests may send anything to the callback.
        assertNull(replies.poll(200, TimeUnit.MILLISECONDS));
    }
}
