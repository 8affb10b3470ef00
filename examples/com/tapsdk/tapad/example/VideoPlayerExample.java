/*
 * Plays a one-second clip through VideoPlayer under Robolectric and prints each callback the
 * player fires. ShadowMediaPlayer is told that every source lasts 1000 ms. The player's view is
 * mounted in an activity, and the SurfaceView's callbacks are fired by hand before play. The main
 * looper is then advanced in 250 ms steps past the clip's end, and the pool stats are printed
 * after releaseAll.
 */
package com.tapsdk.tapad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.runtime.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Plays the caller of VideoPlayer: a short local clip in a SurfaceView host. Robolectric's
 * MediaPlayer stands in for the device's decoder; the example delivers the surface as a device
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExample {
    @Test
    public void run() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        // The bytes are never decoded; 256 zero bytes only give the path a file to open.
        Files.write(clip.toPath(), new byte[256]);
        // MediaInfo(1000, 50) gives every source a 1000 ms duration and a 50 ms preparation delay
        // in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 50));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayer player = new VideoPlayer(activity);
        player.setPreparedCallback(id -> System.out.println("[video] prepared " + id));
        player.setProgressCallback((id, pos, dur) -> System.out.println("[video] progress " + pos + "/" + dur + " s"));
        player.setFirstFrameCallback(id -> System.out.println("[video] first frame " + id));
        player.setCompleteCallback(id -> System.out.println("[video] complete " + id));
        player.setErrorCallback((id, code, msg) -> System.out.println("[video] error " + code + " " + msg));

        int id = player.create(clip.getPath());
        activity.setContentView(player.acquireViewForMount(id));
        // The cast expects the mounted view to be a ViewGroup whose first child is the
        // SurfaceView.
        SurfaceView surface = (SurfaceView) ((ViewGroup) player.getView(id)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric never creates a real surface, so each registered callback is told about one
        // here, as a device would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        player.play(id);
        // Six steps of 250 ms make 1500 ms of looper time, which runs past the 1000 ms clip. The
        // real sleeps let wall-clock time keep pace with looper time.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(260);
        }
        shadowOf(Looper.getMainLooper()).idle();
        player.releaseAll();
        // A short pause before the pool stats are read.
        Thread.sleep(200);
        System.out.println("[video] pool: " + player.getPoolStats());
        clip.delete();
    }
}
