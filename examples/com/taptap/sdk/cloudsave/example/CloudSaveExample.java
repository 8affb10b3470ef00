/*
 * Sends cloud-save requests as JSON strings to TapCloudSaveUERouter.route against a
 * CloudSaveStubServer. Each call prints the router's direct return and, if one arrives within five
 * seconds, the reply passed to the callback. The archive created first supplies the uuid and
 * fileId that the later reads and the delete use, so the calls must run in this order.
 */
package com.taptap.sdk.cloudsave.example;

import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.ue.TapCloudSaveUERouter;
import com.taptap.sdk.cloudsave.stub.CloudSaveStubServer;
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the game engine: routes cloud-save requests as JSON against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveExample {
    /**
     * Replies handed to the callback land here; route takes one for each request.
     */
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private String route(String method, JSONObject params) throws Exception {
        JSONObject request = new JSONObject().put("method", method);
        // params is nested in the request as a JSON string, not as an object.
        if (params != null) request.put("params", params.toString());
        String sync = TapCloudSaveUERouter.route(null, request.toString(), replies::add);
        // Null when no reply comes within five seconds, and the method then returns null.
        String async = replies.poll(5, TimeUnit.SECONDS);
        Thread.sleep(50);
        System.out.println("[cloudsave] " + method + " -> " + sync + (async == null ? "" : " | callback " + async));
        return async;
    }

    @Test
    public void run() throws Exception {
        CloudSaveStubServer server = new CloudSaveStubServer(0);
        // Points the SDK at the stub's url before any request is routed.
        TapTapCloudSave.setServerUrl(server.url());
        File save = File.createTempFile("save", ".bin");
        Files.write(save.toPath(), "level=3;gold=120".getBytes());
        File cover = File.createTempFile("cover", ".png");
        // The cover holds only the first four bytes of a PNG signature; the requests pass file
        // paths, not contents.
        Files.write(cover.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});

        // registerCloudSaveCallback gets its own printing callback rather than the queue.
        EngineBridgeCallback results = result -> System.out.println("[cloudsave] registered callback: " + result);
        System.out.println("[cloudsave] registerCloudSaveCallback -> " + TapCloudSaveUERouter.route(null,
                "{\"method\":\"registerCloudSaveCallback\"}", results));
        // createArchive's callback reply is parsed as JSON, and its uuid and fileId fields name
        // the archive for the calls below.
        JSONObject archive = new JSONObject(route("createArchive", new JSONObject()
                .put("archiveMetadata", new JSONObject().put("name", "Slot 1").put("summary", "Level 3"))
                .put("archiveFilePath", save.getPath())
                .put("archiveCoverPath", cover.getPath())));
        route("getArchiveList", null);
        JSONObject ids = new JSONObject().put("archiveUUID", archive.getString("uuid"))
                .put("archiveFileID", archive.getString("fileId"));
        route("getArchiveData", ids);
        route("getArchiveCover", ids);
        // Deletion is keyed by the archive UUID alone.
        route("deleteArchive", new JSONObject().put("archiveUUID", archive.getString("uuid")));
        server.stop();
        save.delete();
        cover.delete();
    }
}
