/*
 * Drives a video player facade through Robolectric's ShadowMediaPlayer, covering handle creation,
 * mounting a host view, preparing only once a surface exists, playback events, controls, audio
 * focus, retries and timeouts, surface loss and pooling. setUp writes a 64-byte dummy file as the
 * source and makes every MediaPlayer report a 2000 ms duration and a 640×360 size. Each callback
 * is routed into events as a short string that tests search. idle() moves the main looper's clock,
 * while play() also sleeps in real time so the progress thread can report.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private VideoPlayer player;
    private String source;
    private final List<String> events = new ArrayList<>();
    /**
     * Read by the media info provider each time a player is set up, so a test can change it before
     * create; -1 makes the shadow never finish preparing.
     */
    private int preparationDelay = 0;

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("clip.mp4");
        java.nio.file.Files.write(file.toPath(), new byte[64]);
        source = file.getPath();
        // 2000 ms of duration, which the player reports as 2.0 seconds in getDuration and in the
        // progress event.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, preparationDelay));
        // Runs for every new MediaPlayer, writing the shadow's private size fields so each reports
        // 640×360.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new VideoPlayer(activity);
        player.setPreparedCallback(id -> events.add("prepared " + id));
        player.setSizeCallback((id, w, h) -> events.add("size " + w + "x" + h));
        player.setFirstFrameCallback(id -> events.add("firstFrame " + id));
        player.setCompleteCallback(id -> events.add("complete " + id));
        player.setRetryCallback((id, code, msg) -> events.add("retry " + code));
        player.setErrorCallback((id, code, msg) -> events.add("error " + msg));
        player.setProgressCallback((id, pos, dur) -> events.add("progress " + dur));
    }

    private VideoHostView mount(int id) {
        // acquireViewForMount returns a plain View; the cast expects a VideoHostView, which is
        // attached so its surface child can be driven.
        VideoHostView view = (VideoHostView) player.acquireViewForMount(id);
        activity.setContentView(view);
        return view;
    }

    /**
     * Takes the first callback registered on the SurfaceView's fake holder, so tests can fire
     * surface creation and destruction by hand.
     */
    private static SurfaceHolder.Callback holderCallback(VideoHostView view) {
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        return shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next();
    }

    private static void giveSurface(VideoHostView view) {
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        holderCallback(view).surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
    }

    /** A player mounted, given its surface, prepared and playing. */
    private int playing() {
        int id = player.create(source);
        giveSurface(mount(id));
        // The 10 ms idle lets the zero-delay preparation finish before play is called.
        idle(10);
        player.play(id);
        return id;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs everything due by then, so delayed retries and
        // timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the progress thread report while the main clock moves on. */
    private static void play(long ms) throws Exception {
        // Each 250 ms step sleeps 260 ms of real time and then moves the clock 250 ms; play(2200)
        // runs 9 steps, 2250 ms of clock, past the 2 s clip end.
        for (long t = 0; t < ms; t += 250) {
            Thread.sleep(260);
            idle(250);
        }
    }

    /** The MediaPlayer behind a handle. */
    private MediaPlayer mp(int id) {
        // Reads the private mPlayers field by name, so this helper breaks if that field is renamed
        // or changes type.
        android.util.SparseArray<VideoPlayer.PlayerInfo> infos = ReflectionHelpers.getField(player, "mPlayers");
        return infos.get(id).player;
    }

    /** Players back in the pool or released, from the stats line. */
    private static int returned(String stats) {
        // Expects "idle=N" followed later by "released=M" and sums them, e.g. "idle=1 …
        // released=2" gives 3.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("idle=(\\d+).*released=(\\d+)").matcher(stats);
        assertTrue(stats, m.find());
        return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void createsPreparesOnSurfaceAndPlaysToTheEnd() throws Exception {
        int a = player.create(source);
        int b = player.createWithTextureView(source);
        int reserved = player.allocateHandle();
        player.createForHandle(reserved, source, false);
        // The three ways of creating a player must give distinct handles; allocateHandle reserves
        // an id that createForHandle then fills.
        assertEquals(3, new java.util.HashSet<>(List.of(a, b, reserved)).size());
        assertTrue(player.getView(b) instanceof VideoHostView);
        assertTrue(((VideoHostView) player.getView(b)).getChildAt(0) instanceof TextureView);

        VideoHostView view = mount(a);
        // Mounted without a surface, 100 ms pass with no prepared event: preparation waits for
        // surfaceCreated.
        idle(100);
        assertFalse(events.contains("prepared " + a));
        giveSurface(view);
        idle(10);
        assertTrue(events.contains("prepared " + a));
        assertTrue(events.contains("size 640x360"));
        // A 640×360 video in a 1000×1000 host is letterboxed: height 1000 × 360 / 640 = 562.5,
        // kept as 562, top (1000 − 562) / 2 = 219.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        assertEquals(562, view.getChildAt(0).getHeight());
        assertEquals(219, view.getChildAt(0).getTop());

        player.play(a);
        assertTrue(mp(a).isPlaying());
        // Playing with a nonzero volume requests audio focus; the texture test shows that a muted
        // player makes no request.
        assertTrue(audio().getLastAudioFocusRequest() != null);
        play(2200);
        assertTrue(events.contains("progress 2.0"));
        assertTrue(events.contains("firstFrame " + a));
        assertTrue(events.contains("complete " + a));
    }

    @Test
    public void textureHostRevealsTheFirstFrameOnceItPlays() throws Exception {
        int id = player.createWithTextureView(source);
        VideoHostView view = mount(id);
        TextureView texture = (TextureView) view.getChildAt(0);
        // The texture starts fully transparent; an update before play is not a first frame, and
        // only the update after play marks it and sets alpha to 1.
        assertEquals(0f, texture.getAlpha(), 0f);
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 640, 360);
        idle(10);
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(surfaceTexture);
        assertFalse(player.isFirstFrameRendered(id));
        player.setVolume(id, 0f);
        player.play(id);
        assertNull(audio().getLastAudioFocusRequest());
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(surfaceTexture);
        assertTrue(player.isFirstFrameRendered(id));
        assertEquals(1f, texture.getAlpha(), 0f);
    }

    @Test
    public void controlsAndGetters() throws Exception {
        int id = player.create(source);
        // A seek before preparation is accepted, and the duration reads 0 until the player is
        // prepared, then 2 s.
        player.seek(id, 1f);
        assertEquals(0f, player.getDuration(id), 0f);
        giveSurface(mount(id));
        idle(10);
        assertEquals(2f, player.getDuration(id), 0.001f);
        assertEquals(640f, player.getVideoWidth(id), 0f);
        assertEquals(360f, player.getVideoHeight(id), 0f);
        player.seek(id, 1.5f);
        idle(10);
        assertEquals(1.5f, player.getPosition(id), 0.001f);
        player.setVolume(id, 0.5f);
        assertEquals(0.5f, shadowOf(mp(id)).getLeftVolume(), 0f);

        player.setLooping(id, true);
        player.play(id);
        // One second of play, still short of the 2 s end, leaves the player running with no
        // complete event.
        play(1000);
        assertFalse(events.contains("complete " + id));
        assertTrue(mp(id).isPlaying());
        player.pause(id);
        assertFalse(mp(id).isPlaying());
        player.play(id);
        player.stop(id);
        // stop leaves the shadow preparing again rather than stopped, so a later play needs no new
        // create.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(mp(id)).getState());
        // An unknown handle gives 0 instead of throwing.
        assertEquals(0f, player.getVideoWidth(12345), 0f);
    }

    @Test
    public void stoppedPlayerSeeksAndPlaysAgain() {
        int id = playing();
        // EMULATE sends calls made in an illegal state to the error listener as a device would, so
        // the absence of error events shows stop, seek and play keep a legal order.
        shadowOf(mp(id)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.stop(id);
        idle(10);
        player.seek(id, 1f);
        player.play(id);
        idle(10);
        assertTrue(mp(id).isPlaying());
        assertEquals(1f, player.getPosition(id), 0.02f);
        assertFalse(events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void focusKeepsEachPlayersVolumeAndExplicitPausesOrStops() {
        int id = playing();
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        player.setVolume(id, 0.5f);
        // Ducking drops the volume to 0.1, and regaining focus restores the player's own 0.5
        // rather than a default.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(mp(id)).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.5f, shadowOf(mp(id)).getLeftVolume(), 0.001f);

        // A pause or stop made explicitly while everything is paused must survive resumeAll.
        player.pauseAll();
        player.pause(id);
        player.resumeAll();
        assertFalse(mp(id).isPlaying());
        player.play(id);
        player.pauseAll();
        player.stop(id);
        idle(10);
        player.resumeAll();
        assertFalse(mp(id).isPlaying());
    }

    @Test
    public void errorsAreRetriedThreeTimesThenReported() throws Exception {
        int id = playing();
        // Each of three errors emits retry with code 1 (MEDIA_ERROR_UNKNOWN), resets the duration
        // to 0 and is playing again within attempt × 1000 ms; the fourth error is reported instead
        // of retried.
        for (int attempt = 1; attempt <= 3; attempt++) {
            shadowOf(mp(id)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertEquals("retry 1", events.get(events.size() - 1));
            assertEquals(0f, player.getDuration(id), 0f);
            idle(attempt * 1000L);
            assertTrue(mp(id).isPlaying());
        }
        shadowOf(mp(id)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(events.get(events.size() - 1).startsWith("error Error code: 1"));
    }

    @Test
    public void preparationThatNeverFinishesTimesOutIntoRetries() {
        // Preparation never completes: 30 s of clock bring a retry with code -1, and three more 30
        // s periods end in the "Prepare timeout" error.
        preparationDelay = -1;
        int id = player.create(source);
        giveSurface(mount(id));
        idle(30000);
        assertEquals("retry -1", events.get(events.size() - 1));
        idle(3 * 30000);
        assertEquals("error Prepare timeout", events.get(events.size() - 1));
    }

    @Test
    public void lostSurfacePausesAndNextSurfaceResumesWithBoundedRecovery() throws Exception {
        int id = playing();
        VideoHostView view = (VideoHostView) player.getView(id);
        MediaPlayer mp = mp(id);
        // After the surface goes, playback pauses and within 2 s the view's generation rises by
        // exactly 3, so recovery tries are bounded; a fresh surface then resumes playback.
        int generation = view.getGeneration();
        holderCallback(view).surfaceDestroyed(null);
        assertFalse(mp.isPlaying());
        idle(2000);
        assertEquals(generation + 3, view.getGeneration());
        giveSurface(view);
        assertTrue(mp.isPlaying());
    }

    @Test
    public void pauseAllResumeAllFocusAndReleaseToThePool() throws Exception {
        int a = playing();
        MediaPlayer mp = mp(a);
        player.pauseAll();
        assertFalse(mp.isPlaying());
        player.resumeAll();
        assertTrue(mp.isPlaying());
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mp.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mp.isPlaying());

        player.create(source);
        // Destroying a and then releaseAll, which also covers the player created just above, must
        // return two players to idle or released; this happens off the test thread, so it is
        // polled for up to 2 s.
        int before = returned(player.getPoolStats());
        player.destroy(a);
        player.releaseAll();
        for (int i = 0; i < 100 && returned(player.getPoolStats()) < before + 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(before + 2, returned(player.getPoolStats()));
        assertNull(player.getView(a));
    }
}
