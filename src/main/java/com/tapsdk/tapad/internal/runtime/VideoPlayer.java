/*
 * Plays several videos at once, each addressed by an integer handle and backed by a MediaPlayer
 * from a shared pool plus a VideoHostView that supplies either a SurfaceHolder or a Surface.
 * Creating a handle wires the player and surface listeners and stores a PlayerInfo record. The
 * data source is only set and prepared once the first surface is reported, and play or resume
 * requests made earlier are queued as flags that the prepared listener and handleSurfaceReady
 * consume. Player errors and prepare timeouts get up to three retries before a single terminal
 * error is reported, and lost SurfaceHolder surfaces are recovered by a short, bounded loop of
 * delayed attempts. A background thread per playing handle polls position every 250 ms and posts
 * progress to the main thread, while one shared audio-focus listener pauses, ducks and resumes all
 * players; release detaches the view on the main thread and returns the player to the pool on a
 * daemon thread.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handle-based facade: the id from create, createWithTextureView or allocateHandle is the key for
 * every other public call. Public methods look players up under the mPlayers lock, while player
 * listeners, surface callbacks and handler runnables change PlayerInfo fields without taking it.
 */
public class VideoPlayer {

    /**
     * Fired from the prepared listener after the video size has been recorded and before any
     * queued start is run.
     */
    public interface PreparedCallback {
        void onPrepared(int id);
    }

    /**
     * Fired only when playback reaches the end with looping off; a looping player restarts
     * instead.
     */
    public interface CompleteCallback {
        void onComplete(int id);
    }

    /**
     * Fired at most once per handle, from reportTerminalPlaybackError on the main thread;
     * errorCode is MediaPlayer's what value, or -1 for failures raised inside this class.
     */
    public interface ErrorCallback {
        void onError(int id, int errorCode, String errorMessage);
    }

    /**
     * Fired before each retry attempt; errorCode is -1 when the retry comes from a prepare
     * timeout.
     */
    public interface RetryCallback {
        void onRetry(int id, int errorCode, String errorMessage);
    }

    /**
     * Position and duration are in seconds, posted on the main thread about every 250 ms while the
     * handle is playing.
     */
    public interface ProgressCallback {
        void onProgress(int id, float position, float duration);
    }

    /**
     * Fired only when both dimensions are positive and differ from the last recorded pair.
     */
    public interface SizeCallback {
        void onSize(int id, int width, int height);
    }

    /**
     * Fired once per render cycle; error, retry and surface-loss paths clear the flag, so it can
     * fire again after recovery.
     */
    public interface FirstFrameCallback {
        void onFirstFrame(int id);
    }

    private static final String TAG = "VideoPlayer";
    /**
     * A single daemon thread runs releases one after another off the caller's thread and does not
     * keep the process alive.
     */
    private static final ExecutorService PLAYER_RELEASE_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DirichletVideoRelease");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 250;
    /**
     * Retry delay grows linearly with the attempt number: attempts 1, 2 and 3 wait 1000, 2000 and
     * 3000 ms.
     */
    private static final long RETRY_DELAY_BASE_MS = 1000;
    /**
     * Preparation that has not finished within 30 s is treated as a failure and counts against the
     * same retry budget as player errors.
     */
    private static final long PREPARE_TIMEOUT_MS = 30000;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Gap before each surface recovery attempt; at most MAX_SURFACE_RECOVERY_COUNT attempts run
     * before the count is reset by an attach, a visibility change or an explicit play or resume.
     */
    private static final long SURFACE_RECOVERY_DELAY_MS = 120;
    private static final int MAX_SURFACE_RECOVERY_COUNT = 3;
    /**
     * For SurfaceHolder players, progress reaching 0.05 s marks the first frame when no
     * rendering-start info event has done it.
     */
    private static final float FIRST_FRAME_PROGRESS_FALLBACK_SECONDS = 0.05f;

    private final Context mContext;
    /**
     * Retry, prepare-timeout and surface-recovery runnables, and everything the progress threads
     * report, run through this main-looper handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AudioManager mAudioManager;
    /**
     * Active players by handle; every read or write of the map itself synchronizes on it.
     */
    private final SparseArray<PlayerInfo> mPlayers = new SparseArray<>();
    /**
     * Shared by create and allocateHandle, so both draw from one sequence whose first value is 1.
     */
    private final AtomicInteger mHandleGenerator = new AtomicInteger(1);

    private PreparedCallback mPreparedCallback;
    private CompleteCallback mCompleteCallback;
    private ErrorCallback mErrorCallback;
    private RetryCallback mRetryCallback;
    private ProgressCallback mProgressCallback;
    private SizeCallback mSizeCallback;
    private FirstFrameCallback mFirstFrameCallback;
    /**
     * Focus is tracked once for the whole instance, so one grant covers every handle and
     * abandoning it affects all of them.
     */
    private boolean mHasAudioFocus = false;

    /**
     * One listener is registered for all handles, so focus changes apply to every stored player at
     * once.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Regaining focus sets every player back to its own volume and restarts the players
                // that pauseAllInternal had paused.
                case AudioManager.AUDIOFOCUS_GAIN:
                    mHasAudioFocus = true;
                    setAllVolume(1.0f);
                    resumeAllInternal();
                    break;
                // A permanent loss pauses everything and gives focus up. A transient loss pauses
                // but keeps focus, and ducking only lowers each volume to 0.2 of its own.
                case AudioManager.AUDIOFOCUS_LOSS:
                    pauseAllInternal(true);
                    mHasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pauseAllInternal(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setAllVolume(0.2f);
                    break;
            }
        }
    };

    /**
     * The pool's warmUp(2) is posted to run on the main thread one second after construction
     * rather than inline.
     */
    public VideoPlayer(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mMainHandler.postDelayed(() -> MediaPlayerPool.getInstance().warmUp(2), 1000);
    }

    /**
     * Uses the SurfaceHolder-based view; createWithTextureView uses the Surface path.
     */
    public int create(String source) {
        return createInternal(source, false);
    }

    public int createWithTextureView(String source) {
        return createInternal(source, true);
    }

    /**
     * Reserves a handle without creating anything; pass it to createForHandle later. Because it
     * shares the counter with create, the two never hand out the same value before the counter
     * wraps.
     */
    public int allocateHandle() {
        return mHandleGenerator.getAndIncrement();
    }

    public void createForHandle(int id, String source, boolean useTextureView) {
        createWithHandle(id, source, useTextureView);
    }

    private int createInternal(String source, boolean useTextureView) {
        int id = mHandleGenerator.getAndIncrement();
        createWithHandle(id, source, useTextureView);
        return id;
    }

    /**
     * Builds the record but sets no data source: preparation starts in handleSurfaceReady once the
     * view reports its first surface. Listeners are attached before the record is put into the
     * map, so lookups by id only see a fully wired player.
     */
    private void createWithHandle(int id, String source, boolean useTextureView) {
        PlayerInfo info = new PlayerInfo();
        info.url = source;
        info.useTextureView = useTextureView;
        info.videoView = createVideoView(useTextureView);
        if (useTextureView) {
            // Texture views get the same first-frame visibility reset that the error and
            // surface-loss paths apply later.
            info.videoView.resetFirstFrameVisibility();
        }
        // The pool may hand back null, in which case a fresh MediaPlayer is created.
        info.player = MediaPlayerPool.getInstance().acquire();
        if (info.player == null) {
            info.player = new MediaPlayer();
        }
        // Matches the 1.0 default of PlayerInfo.volume, the base value that setAllVolume
        // multiplies.
        info.player.setVolume(1.0f, 1.0f);

        setupPlayerListeners(id, info);
        setupSurfaceCallbacks(id, info);

        synchronized (mPlayers) {
            mPlayers.put(id, info);
        }
    }

    private VideoHostView createVideoView(boolean useTextureView) {
        return new VideoHostView(mContext, useTextureView);
    }

    private void setupPlayerListeners(int id, PlayerInfo info) {
        // Every listener first ignores events after release or a terminal error, since the record
        // is no longer in use.
        info.player.setOnPreparedListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            // Cancelling the timeout here keeps it from retrying a player that did prepare.
            // Playback starts only if play was queued and the surface is ready; otherwise
            // handleSurfaceReady starts it when the surface arrives.
            cancelPrepareTimeout(info);
            info.prepared = true;
            setVideoSize(id, info, mp.getVideoWidth(), mp.getVideoHeight());
            if (mPreparedCallback != null) {
                mPreparedCallback.onPrepared(id);
            }
            if (info.pendingPlay && info.surfaceReady) {
                info.pendingPlay = false;
                startPlayback(id, info);
            }
        });

        info.player.setOnCompletionListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            // Looping is done here by seeking to 0 and starting again, so setLooping only has to
            // flip the flag.
            if (info.looping) {
                try {
                    mp.seekTo(0);
                    mp.start();
                } catch (Exception e) {
                    reportTerminalPlaybackError(id, info, -1, "Failed to restart looping playback", e);
                }
            } else {
                // The progress thread is stopped before onComplete so no progress event follows
                // completion.
                info.playing = false;
                stopProgressUpdates(info);
                if (mCompleteCallback != null) {
                    mCompleteCallback.onComplete(id);
                }
            }
        });

        info.player.setOnErrorListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) {
                return true;
            }
            // The pending timeout is cancelled so it cannot start a second, overlapping retry.
            cancelPrepareTimeout(info);

            // Further errors while a retry is pending are swallowed; retryPlayback and stop clear
            // recoveringFromError.
            if (info.recoveringFromError) {
                return true;
            }

            // Decides whether playback should resume after the retry, not whether to retry: the
            // intent is carried as pendingPlay, so a player that was playing prepares again and
            // the prepared listener starts it once the surface is ready.
            boolean shouldRetry = info.playing || info.pendingPlay || info.pendingResume
                    || info.wasPlayingBeforePause;
            info.recoveringFromError = true;
            info.prepared = false;
            info.playing = false;
            resetTextureFirstFrame(info);
            info.pendingPlay = shouldRetry;
            info.pendingResume = false;
            stopProgressUpdates(info);

            // Example: first error with retryCount 0 becomes 1 and waits 1000 ms, the second 2000
            // ms, the third 3000 ms, and a fourth is terminal. dispatchFirstFrameRendered sets the
            // count back to 0.
            if (info.retryCount < MAX_RETRY_COUNT) {
                notifyRetrying(id, what, "Error code: " + what + ", extra: " + extra);
                info.retryCount++;
                long delayMs = RETRY_DELAY_BASE_MS * info.retryCount;
                // Keeps a single pending retry per player.
                cancelRetry(info);
                info.retryRunnable = () -> {
                    // The field is cleared first so a later cancelRetry does not try to remove a
                    // runnable that is already running.
                    info.retryRunnable = null;
                    if (!info.released && !info.terminalErrorReported) {
                        retryPlayback(id, info);
                    }
                };
                mMainHandler.postDelayed(info.retryRunnable, delayMs);
            } else {
                reportTerminalPlaybackError(id, info, what, "Error code: " + what + ", extra: " + extra, null);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });

        info.player.setOnInfoListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) {
                return false;
            }
            // Rendering-start is one of three first-frame signals, alongside texture frame
            // callbacks and the progress fallback; dispatchFirstFrameRendered makes sure only the
            // first counts.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                dispatchFirstFrameRendered(id, info, "info");
                return true;
            }
            return false;
        });

        info.player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            setVideoSize(id, info, width, height);
        });
    }

    private void setupSurfaceCallbacks(int id, PlayerInfo info) {
        // Each event carries the view's generation, and isCurrentVideoView drops events from an
        // older generation.
        info.videoView.setSurfaceListener(new VideoHostView.SurfaceListener() {
            @Override
            public void onSurfaceHolderReady(int generation, SurfaceHolder holder) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                // SurfaceHolder views go through setDisplay, texture views through setSurface in
                // onSurfaceReady.
                info.player.setDisplay(holder);
                handleSurfaceReady(id, info);
            }

            @Override
            public void onSurfaceReady(int generation, Surface surface) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                info.player.setSurface(surface);
                handleSurfaceReady(id, info);
            }

            @Override
            public void onSurfaceLost(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                handleSurfaceLost(id, info, generation);
            }

            @Override
            public boolean onFrameAvailable(int generation) {
                // Stale generations answer true; otherwise the answer is
                // dispatchFirstFrameRendered's, which is false while the frame cannot yet count as
                // the first one.
                if (!isCurrentVideoView(info, generation)) {
                    return true;
                }
                return dispatchFirstFrameRendered(id, info, "texture");
            }

            @Override
            public void onHostAttached(int generation) {
                // Recovery only starts when the player needs a surface and lacks one, and the
                // attempt count starts again at zero so a reattached view gets a full budget.
                if (!isCurrentVideoView(info, generation) || !needsSurface(info) || info.surfaceReady) {
                    return;
                }
                info.surfaceRecoveryCount = 0;
                scheduleSurfaceRecovery(id, info, generation);
            }

            @Override
            public void onHostVisible(int generation) {
                if (!isCurrentVideoView(info, generation) || !needsSurface(info) || info.surfaceReady) {
                    return;
                }
                info.surfaceRecoveryCount = 0;
                scheduleSurfaceRecovery(id, info, generation);
            }

            @Override
            public void onHostDetached(int generation) {
                // Detaching the host is handled exactly like a lost surface.
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                handleSurfaceLost(id, info, generation);
            }
        });
    }

    /**
     * Non-positive sizes are ignored. A repeated size is still pushed to the view but does not
     * fire the size callback: 1280x720 reported twice updates the view twice and fires onSize
     * once.
     */
    private void setVideoSize(int id, PlayerInfo info, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (info.videoWidth == width && info.videoHeight == height) {
            VideoHostView videoView = info.videoView;
            if (videoView != null) {
                videoView.setVideoSize(width, height);
            }
            return;
        }
        info.videoWidth = width;
        info.videoHeight = height;
        VideoHostView videoView = info.videoView;
        if (videoView != null) {
            videoView.setVideoSize(width, height);
        }
        if (mSizeCallback != null) {
            mSizeCallback.onSize(id, width, height);
        }
    }

    /**
     * The first ready surface starts preparation. Later surfaces run the queued request,
     * preferring resume over play because pendingResume is only set when a surface was lost during
     * playback.
     */
    private void handleSurfaceReady(int id, PlayerInfo info) {
        if (info.terminalErrorReported) {
            return;
        }
        cancelSurfaceRecovery(info);
        info.surfaceRecoveryCount = 0;
        info.surfaceReady = true;
        // dataSourceSet is false after creation and after retryPlayback's reset; url is null only
        // after release.
        if (!info.dataSourceSet && info.url != null) {
            prepareWithTimeout(id, info);
            return;
        }

        if (info.prepared && (info.pendingPlay || info.pendingResume)) {
            boolean shouldResume = info.pendingResume;
            info.pendingPlay = false;
            info.pendingResume = false;
            if (shouldResume) {
                resumePlayback(id, info);
            } else {
                startPlayback(id, info);
            }
        }
    }

    /**
     * If there was no surface and nothing was playing, only recovery is scheduled. Otherwise a
     * playing player is paused and marked pendingResume so the next ready surface resumes it.
     */
    private void handleSurfaceLost(int id, PlayerInfo info, int generation) {
        resetTextureFirstFrame(info);
        if (!info.surfaceReady && !info.playing) {
            scheduleSurfaceRecovery(id, info, generation);
            return;
        }
        info.surfaceReady = false;
        if (info.playing) {
            try {
                info.player.pause();
            } catch (Exception ignored) {
            }
            info.pendingResume = true;
            info.playing = false;
            stopProgressUpdates(info);
        }
        scheduleSurfaceRecovery(id, info, generation);
    }

    /**
     * The data source comes from RustResolvedAsset.mediaDataSource(url). The timeout is posted
     * just before prepareAsync; if that call throws, the terminal error path cancels the timeout.
     * A failure to set the data source is terminal at once, with no retry.
     */
    private void prepareWithTimeout(int id, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            info.player.setDataSource(RustResolvedAsset.mediaDataSource(info.url));
            info.dataSourceSet = true;
            info.prepareTimeoutRunnable = () -> {
                if (!info.prepared && !info.released && !info.terminalErrorReported) {
                    // A timeout retries at once without the delay used for player errors, but
                    // increments the same retryCount.
                    if (info.retryCount < MAX_RETRY_COUNT) {
                        notifyRetrying(id, -1, "Prepare timeout");
                        info.retryCount++;
                        retryPlayback(id, info);
                    } else {
                        reportTerminalPlaybackError(id, info, -1, "Prepare timeout", null);
                    }
                }
            };
            mMainHandler.postDelayed(info.prepareTimeoutRunnable, PREPARE_TIMEOUT_MS);
            info.player.prepareAsync();
        } catch (Exception e) {
            reportTerminalPlaybackError(id, info, -1, "Failed to set data source", e);
        }
    }

    /**
     * Removing and nulling the runnable lets later code check the field to see whether a timeout
     * is still pending.
     */
    private void cancelPrepareTimeout(PlayerInfo info) {
        if (info.prepareTimeoutRunnable != null) {
            mMainHandler.removeCallbacks(info.prepareTimeoutRunnable);
            info.prepareTimeoutRunnable = null;
        }
    }

    private void cancelSurfaceRecovery(PlayerInfo info) {
        if (info.surfaceRecoveryRunnable != null) {
            mMainHandler.removeCallbacks(info.surfaceRecoveryRunnable);
            info.surfaceRecoveryRunnable = null;
        }
    }

    private void cancelRetry(PlayerInfo info) {
        if (info.retryRunnable != null) {
            mMainHandler.removeCallbacks(info.retryRunnable);
            info.retryRunnable = null;
        }
    }

    /**
     * Also false after release, because releasePlayerInfo nulls videoView and sets released.
     */
    private boolean isCurrentVideoView(PlayerInfo info, int generation) {
        return info != null &&
                !info.released &&
                info.videoView != null &&
                info.videoView.getGeneration() == generation;
    }

    /**
     * A player with no data source and no queued play or resume does not need a surface, so
     * recovery is not started for it.
     */
    private boolean needsSurface(PlayerInfo info) {
        return info.dataSourceSet || info.prepared || info.pendingPlay || info.pendingResume;
    }

    /**
     * Used for explicit play and resume requests; texture views are skipped because recovery
     * applies only to SurfaceHolder views. The attempt count is reset so the request gets a full
     * budget of attempts.
     */
    private void recoverSurfaceForExplicitPlayback(int id, PlayerInfo info, String reason) {
        if (info == null ||
                info.released ||
                info.terminalErrorReported ||
                info.useTextureView ||
                info.videoView == null) {
            return;
        }
        info.surfaceRecoveryCount = 0;
        scheduleSurfaceRecovery(id, info, info.videoView.getGeneration());
    }

    /**
     * Bails out unless a SurfaceHolder player still needs a surface on its current view and the
     * view reports it is ready for recovery; otherwise any pending attempt is replaced by a new
     * one 120 ms later.
     */
    private void scheduleSurfaceRecovery(int id, PlayerInfo info, int generation) {
        if (info.useTextureView ||
                info.released ||
                info.terminalErrorReported ||
                !needsSurface(info) ||
                !isCurrentVideoView(info, generation) ||
                !info.videoView.isSurfaceRecoveryReady()) {
            return;
        }
        cancelSurfaceRecovery(info);
        info.surfaceRecoveryRunnable = () -> {
            info.surfaceRecoveryRunnable = null;
            recoverSurfaceIfNeeded(id, info, generation);
        };
        mMainHandler.postDelayed(info.surfaceRecoveryRunnable, SURFACE_RECOVERY_DELAY_MS);
    }

    /**
     * Each run spends one attempt. Example: three runs about 120 ms apart bring
     * surfaceRecoveryCount to 3, after which nothing more happens until an attach, a visibility
     * change or an explicit play or resume resets the count.
     */
    private void recoverSurfaceIfNeeded(int id, PlayerInfo info, int generation) {
        if (info.released ||
                info.terminalErrorReported ||
                info.useTextureView ||
                info.surfaceReady ||
                !isCurrentVideoView(info, generation) ||
                !info.videoView.isSurfaceRecoveryReady() ||
                info.surfaceRecoveryCount >= MAX_SURFACE_RECOVERY_COUNT) {
            return;
        }
        info.surfaceRecoveryCount++;
        info.videoView.recoverSurface();

        // The generation is read again after recoverSurface, and surfaceReady is checked again, so
        // no further attempt is queued once a surface has been reported or the view has left the
        // window.
        if (!isCurrentVideoView(info, info.videoView.getGeneration()) ||
                !info.videoView.isAttachedToWindow() ||
                info.surfaceReady) {
            return;
        }

        scheduleSurfaceRecovery(id, info, info.videoView.getGeneration());
    }

    /**
     * Without a surface it only queues the resume. With one, it seeks to the current position and
     * then starts.
     */
    private void resumePlayback(int id, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingResume = true;
            return;
        }
        try {
            int position = info.player.getCurrentPosition();
            info.player.seekTo(position);
            info.player.start();
            info.playing = true;
            startProgressUpdates(id, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(id, info, -1, "Failed to resume playback", e);
        }
    }

    /**
     * reset() returns the player to its idle state, so the data source has to be set again;
     * clearing dataSourceSet lets handleSurfaceReady do that if no surface is ready now. Clearing
     * recoveringFromError lets the error listener handle the next failure.
     */
    private void retryPlayback(int id, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            boolean shouldPlay = info.pendingPlay;
            info.player.reset();
            info.dataSourceSet = false;
            info.prepared = false;
            resetTextureFirstFrame(info);
            info.recoveringFromError = false;
            info.pendingPlay = shouldPlay;
            if (info.surfaceReady) {
                prepareWithTimeout(id, info);
            }
        } catch (Exception e) {
            info.recoveringFromError = false;
            reportTerminalPlaybackError(id, info, -1, "Failed to retry playback", e);
        }
    }

    /**
     * Without a surface it only queues the start. Focus is requested only when the volume is above
     * 0, and playback starts whether or not focus is granted.
     */
    private void startPlayback(int id, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingPlay = true;
            return;
        }
        if (info.volume > 0) {
            requestAudioFocus();
        }
        try {
            info.player.start();
            info.playing = true;
            startProgressUpdates(id, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(id, info, -1, "Failed to start playback", e);
        }
    }

    /**
     * Four cases: prepared with a surface and not playing starts now; prepared without a surface
     * queues and triggers recovery; not prepared queues and triggers recovery if there is no
     * surface; already playing does nothing. Nothing here clears terminalErrorReported, so a
     * handle that failed terminally ignores play.
     */
    public void play(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info != null && !info.released && !info.terminalErrorReported) {
                if (info.prepared && info.surfaceReady && !info.playing) {
                    startPlayback(id, info);
                } else if (info.prepared && !info.surfaceReady) {
                    info.pendingPlay = true;
                    recoverSurfaceForExplicitPlayback(id, info, "play");
                } else if (!info.prepared) {
                    info.pendingPlay = true;
                    if (!info.surfaceReady) {
                        recoverSurfaceForExplicitPlayback(id, info, "play");
                    }
                }
            }
        }
    }

    /**
     * Pauses if either the stored flag or the player itself says it is playing, so a mismatch
     * between the two still ends in a paused state.
     */
    public void pause(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info != null && !info.released) {
                // Clearing the queued flags keeps a later prepare, surface return, focus gain or
                // resumeAll from starting playback after the pause.
                info.pendingPlay = false;
                info.pendingResume = false;
                info.wasPlayingBeforePause = false;
                boolean playing = false;
                try {
                    playing = info.player.isPlaying();
                } catch (Exception ignored) {
                }
                if (info.playing || playing) {
                    try {
                        info.player.pause();
                    } catch (Exception ignored) {
                    } finally {
                        info.playing = false;
                        stopProgressUpdates(info);
                    }
                }
            }
        }
    }

    /**
     * Also drops any pending retry and queued intent, so a stopped handle stays idle until play is
     * called.
     */
    public void stop(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info != null && !info.released) {
                try {
                    cancelRetry(info);
                    info.recoveringFromError = false;
                    info.pendingPlay = false;
                    info.pendingResume = false;
                    info.wasPlayingBeforePause = false;
                    info.player.stop();
                    // A stopped player must be prepared again before it can start or seek, so a
                    // prepared one begins preparing anew here, and play and seek wait for it.
                    if (info.prepared) {
                        info.prepared = false;
                        // onPrepared fires again when this re-preparation finishes, and no prepare
                        // timeout is armed for it.
                        info.player.prepareAsync();
                    }
                } catch (Exception ignored) {
                } finally {
                    info.playing = false;
                    stopProgressUpdates(info);
                }
            }
        }
    }

    /**
     * Seconds become milliseconds by truncation, for example 1.9999 s seeks to 1999 ms. The call
     * is ignored until the player is prepared.
     */
    public void seek(int id, float seconds) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info != null && info.prepared && !info.released) {
                info.player.seekTo((int) (seconds * 1000));
            }
        }
    }

    /**
     * Stores the per-handle base volume that focus ducking multiplies. The raw value is applied at
     * once, so a duck already in effect does not cover it until the next setAllVolume.
     */
    public void setVolume(int id, float volume) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info != null && !info.released) {
                info.volume = volume;
                info.player.setVolume(volume, volume);
                if (info.playing && volume > 0) {
                    requestAudioFocus();
                }
            }
        }
    }

    /**
     * Only sets the flag; the completion listener does the looping.
     */
    public void setLooping(int id, boolean loop) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info != null && !info.released) {
                info.looping = loop;
            }
        }
    }

    /**
     * 0 for unknown, destroyed or released handles, and before any positive size has been
     * reported.
     */
    public float getVideoWidth(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            return info != null && !info.released ? info.videoWidth : 0;
        }
    }

    public float getVideoHeight(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            return info != null && !info.released ? info.videoHeight : 0;
        }
    }

    /**
     * Milliseconds are converted to seconds, for example 12500 becomes 12.5. Returns 0 while
     * unprepared or recovering, and if the player throws.
     */
    public float getDuration(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || !info.prepared || info.recoveringFromError || info.released) {
                return 0;
            }
            try {
                return info.player.getDuration() / 1000f;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Same rules and conversion as getDuration, applied to the current position.
     */
    public float getPosition(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || !info.prepared || info.recoveringFromError || info.released) {
                return 0;
            }
            try {
                return info.player.getCurrentPosition() / 1000f;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * null for unknown ids; destroyed ids are removed from the map, so they return null too.
     */
    public View getView(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            return info != null ? info.videoView : null;
        }
    }

    /**
     * The caller mounts the returned view; detachVideoView later removes it from whatever parent
     * it has.
     */
    public View acquireViewForMount(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released || info.videoView == null) {
                return null;
            }
            return info.videoView;
        }
    }

    /**
     * False after error, retry and surface-loss paths reset the flag.
     */
    public boolean isFirstFrameRendered(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            return info != null && info.firstFrameRendered;
        }
    }

    /**
     * The record is removed under the lock but released outside it, so the release work does not
     * hold the map lock.
     */
    public void destroy(int id) {
        PlayerInfo info;
        synchronized (mPlayers) {
            info = mPlayers.get(id);
            if (info == null) {
                return;
            }
            mPlayers.remove(id);
        }
        releasePlayerInfo(info);
    }

    /**
     * Keeps audio focus and marks the paused handles so resumeAll restarts only those.
     */
    public void pauseAll() {
        pauseAllInternal(false);
    }

    public void resumeAll() {
        resumeAllInternal();
    }

    /**
     * Snapshots and clears the map under the lock, releases each record outside it, then gives up
     * audio focus.
     */
    public void releaseAll() {
        ArrayList<PlayerInfo> playerInfos = new ArrayList<>();
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null) {
                    playerInfos.add(info);
                }
            }
            mPlayers.clear();
        }
        for (PlayerInfo info : playerInfos) {
            releasePlayerInfo(info);
        }
        abandonAudioFocus();
    }

    public String getPoolStats() {
        return MediaPlayerPool.getInstance().getStats().toString();
    }

    /**
     * Only handles that are actually playing are marked, and the mark is set only if pause() did
     * not throw; the playing flag and progress thread are cleared either way.
     */
    private void pauseAllInternal(boolean abandonFocus) {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && info.playing && !info.released && !info.terminalErrorReported) {
                    try {
                        info.player.pause();
                        info.wasPlayingBeforePause = true;
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        info.playing = false;
                        stopProgressUpdates(info);
                    }
                }
            }
        }
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    /**
     * Only prepared handles that pauseAllInternal marked are restarted. Without a surface the
     * restart is queued as pendingResume and recovery starts. The mark is cleared in both cases,
     * so a second call does nothing.
     */
    private void resumeAllInternal() {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                int id = mPlayers.keyAt(i);
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && info.wasPlayingBeforePause && info.prepared &&
                        !info.released && !info.terminalErrorReported) {
                    if (info.surfaceReady) {
                        startPlayback(id, info);
                    } else {
                        info.pendingResume = true;
                        recoverSurfaceForExplicitPlayback(id, info, "resume");
                    }
                    info.wasPlayingBeforePause = false;
                }
            }
        }
    }

    /**
     * The multiplier scales each handle's base volume: base 0.5 ducked by 0.2 gives 0.1, and
     * regaining focus with 1.0 restores 0.5.
     */
    private void setAllVolume(float volume) {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && !info.released) {
                    info.player.setVolume(volume * info.volume, volume * info.volume);
                }
            }
        }
    }

    /**
     * One transient focus request on STREAM_MUSIC is reused while mHasAudioFocus is true; callers
     * ignore the returned result.
     */
    private boolean requestAudioFocus() {
        if (mHasAudioFocus) {
            return true;
        }
        int result = mAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mHasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return mHasAudioFocus;
    }

    /**
     * Does nothing when focus is not held, so repeated calls are harmless.
     */
    private void abandonAudioFocus() {
        if (mHasAudioFocus) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mHasAudioFocus = false;
        }
    }

    /**
     * Any previous poller is stopped first, and each start creates a new thread. The loop exits
     * when it is no longer the thread stored in info.progressThread, when stopped, or when
     * playback, release or a terminal error ends it.
     */
    private void startProgressUpdates(int id, PlayerInfo info) {
        stopProgressUpdates(info);
        if (info.released || info.terminalErrorReported) {
            return;
        }
        info.stopProgressUpdates = false;
        info.progressThread = new Thread(() -> {
            // The thread keeps a reference to itself so both the loop and its posted runnables can
            // tell whether it has been replaced.
            Thread progressThread = Thread.currentThread();
            while (!info.stopProgressUpdates &&
                    info.progressThread == progressThread &&
                    info.playing &&
                    !info.released &&
                    !info.terminalErrorReported) {
                try {
                    if (info.prepared && !info.recoveringFromError) {
                        final float position = info.player.getCurrentPosition() / 1000f;
                        final float duration = info.player.getDuration() / 1000f;
                        // The progress fallback applies only to SurfaceHolder players; texture
                        // players rely on frame and info events.
                        boolean shouldMarkFirstFrame = !info.firstFrameRendered &&
                                !info.useTextureView &&
                                position >= FIRST_FRAME_PROGRESS_FALLBACK_SECONDS;
                        // The posted runnable checks again because the thread may be stopped or
                        // replaced between reading the position and the runnable running.
                        mMainHandler.post(() -> {
                            if (info.released ||
                                    info.terminalErrorReported ||
                                    info.stopProgressUpdates ||
                                    info.progressThread != progressThread) {
                                return;
                            }
                            if (shouldMarkFirstFrame) {
                                dispatchFirstFrameRendered(id, info, "progress");
                            }
                            if (mProgressCallback != null) {
                                mProgressCallback.onProgress(id, position, duration);
                            }
                        });
                    }
                    // A 250 ms sleep gives about four progress events per second.
                    Thread.sleep(PROGRESS_UPDATE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    mMainHandler.post(() -> {
                        if (info.released ||
                                info.terminalErrorReported ||
                                info.stopProgressUpdates ||
                                !info.playing ||
                                info.progressThread != progressThread) {
                            return;
                        }
                        reportTerminalPlaybackError(id, info, -1, "Failed to query playback progress", e);
                    });
                    break;
                }
            }
        });
        info.progressThread.start();
    }

    /**
     * The field is nulled before interrupting, so the thread fails its identity check even if the
     * interrupt arrives outside sleep.
     */
    private void stopProgressUpdates(PlayerInfo info) {
        info.stopProgressUpdates = true;
        Thread thread = info.progressThread;
        info.progressThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Returns true when the first frame is counted now or nothing remains to do, and false while
     * not yet eligible: unprepared, recovering, or a texture player without a surface or not
     * playing. Counting a frame resets retryCount, so a later failure gets three fresh retries.
     */
    private boolean dispatchFirstFrameRendered(int id, PlayerInfo info, String source) {
        if (info == null || info.released || info.terminalErrorReported) {
            return true;
        }
        if (info.firstFrameRendered) {
            return true;
        }
        if (!info.prepared || info.recoveringFromError || (info.useTextureView && (!info.surfaceReady || !info.playing))) {
            return false;
        }
        info.firstFrameRendered = true;
        VideoHostView videoView = info.videoView;
        if (videoView != null) {
            videoView.revealFirstFrame();
        }
        info.retryCount = 0;
        if (mFirstFrameCallback != null) {
            mFirstFrameCallback.onFirstFrame(id);
        }
        return true;
    }

    /**
     * The flag is cleared for every player, but only texture views have their visibility reset.
     */
    private void resetTextureFirstFrame(PlayerInfo info) {
        if (info == null) {
            return;
        }
        info.firstFrameRendered = false;
        if (info.useTextureView && info.videoView != null) {
            info.videoView.resetFirstFrameVisibility();
        }
    }

    /**
     * Only forwards to the retry callback, if one is set.
     */
    public void notifyRetrying(int id, int errorCode, String errorMessage) {
        if (mRetryCallback != null) {
            mRetryCallback.onRetry(id, errorCode, errorMessage);
        }
    }

    /**
     * Always runs on the main thread, re-posting itself when called from elsewhere. The
     * terminalErrorReported flag makes it run once per handle; it clears all queued intent and
     * cancels every timer, but the player is not released, so destroy is still needed.
     */
    private void reportTerminalPlaybackError(int id, PlayerInfo info, int errorCode, String errorMessage, Throwable failure) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> reportTerminalPlaybackError(id, info, errorCode, errorMessage, failure));
            return;
        }
        if (info == null || info.released || info.terminalErrorReported) {
            return;
        }
        info.terminalErrorReported = true;
        info.recoveringFromError = true;
        info.prepared = false;
        info.playing = false;
        resetTextureFirstFrame(info);
        info.pendingPlay = false;
        info.pendingResume = false;
        info.wasPlayingBeforePause = false;
        cancelSurfaceRecovery(info);
        cancelPrepareTimeout(info);
        cancelRetry(info);
        stopProgressUpdates(info);
        if (mErrorCallback != null) {
            mErrorCallback.onError(id, errorCode, errorMessage);
        }
    }

    /**
     * Locks on the record so a second call sees released and returns. released is set before
     * anything else so listeners, timers and the progress thread stop, and the player and view are
     * taken and nulled before being let go outside the lock.
     */
    private void releasePlayerInfo(PlayerInfo info) {
        if (info == null) {
            return;
        }
        MediaPlayer player;
        VideoHostView videoView;
        synchronized (info) {
            if (info.released) {
                return;
            }
            info.released = true;
            info.pendingPlay = false;
            info.pendingResume = false;
            info.wasPlayingBeforePause = false;
            info.playing = false;
            cancelSurfaceRecovery(info);
            cancelPrepareTimeout(info);
            cancelRetry(info);
            stopProgressUpdates(info);

            player = info.player;
            videoView = info.videoView;
            info.player = null;
            info.videoView = null;
            info.url = null;
        }
        detachVideoView(videoView);
        if (player != null) {
            releasePlayerAsync(player);
        }
    }

    /**
     * Runs inline when already on the main thread and is posted otherwise, because the view is
     * detached from its parent there.
     */
    private void detachVideoView(View videoView) {
        if (videoView == null) {
            return;
        }
        Runnable detachRunnable = () -> {
            if (videoView instanceof VideoHostView) {
                ((VideoHostView) videoView).release();
            }
            videoView.setOnClickListener(null);
            videoView.setOnTouchListener(null);
            if (videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            detachRunnable.run();
        } else {
            mMainHandler.post(detachRunnable);
        }
    }

    /**
     * Listeners and surfaces are cleared before the player goes back to the pool; any Throwable on
     * the way makes the pool force-release it instead.
     */
    private void releasePlayerAsync(MediaPlayer player) {
        PLAYER_RELEASE_EXECUTOR.execute(() -> {
            try {
                clearPlayerCallbacks(player);
                clearPlayerSurface(player);
                MediaPlayerPool.getInstance().release(player);
            } catch (Throwable releaseError) {
                MediaPlayerPool.getInstance().forceRelease(player);
            }
        });
    }

    /**
     * The listeners capture this handle's id and PlayerInfo, so they are cleared before the player
     * can be handed to another handle.
     */
    private void clearPlayerCallbacks(MediaPlayer player) {
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnTimedTextListener(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each call has its own try, so a failure in setDisplay does not skip setSurface.
     */
    private void clearPlayerSurface(MediaPlayer player) {
        try {
            player.setDisplay(null);
        } catch (Throwable ignored) {
        }
        try {
            player.setSurface(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each callback is a plain field read at dispatch time; passing null turns that event off,
     * since every dispatch checks for null.
     */
    public void setPreparedCallback(PreparedCallback callback) {
        mPreparedCallback = callback;
    }

    public void setCompleteCallback(CompleteCallback callback) {
        mCompleteCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
    }

    public void setRetryCallback(RetryCallback callback) {
        mRetryCallback = callback;
    }

    public void setProgressCallback(ProgressCallback callback) {
        mProgressCallback = callback;
    }

    public void setSizeCallback(SizeCallback callback) {
        mSizeCallback = callback;
    }

    public void setFirstFrameCallback(FirstFrameCallback callback) {
        mFirstFrameCallback = callback;
    }

    /**
     * Mutable per-handle state shared by the public methods, listeners, handler runnables and the
     * progress thread. The fields the poller reads across threads are the volatile ones.
     */
    public static class PlayerInfo {
        MediaPlayer player;
        VideoHostView videoView;
        String url;
        boolean useTextureView;
        boolean looping;
        /**
         * Base volume set through setVolume; focus changes scale it and never overwrite it.
         */
        float volume = 1.0f;
        int videoWidth;
        int videoHeight;
        boolean prepared;
        boolean playing;
        /**
         * A start request that is waiting for preparation, a surface, or both.
         */
        boolean pendingPlay;
        /**
         * A resume queued by a surface loss or a resumeAll without a surface; handleSurfaceReady
         * runs it.
         */
        boolean pendingResume;
        /**
         * Set by pauseAllInternal and consumed by resumeAllInternal; pause, stop and release clear
         * it.
         */
        boolean wasPlayingBeforePause;
        /**
         * True while a retry is pending and permanently after a terminal error; position queries
         * and first-frame dispatch treat the player as not ready meanwhile.
         */
        boolean recoveringFromError;
        boolean dataSourceSet;
        boolean surfaceReady;
        /**
         * Counts retries since the last counted first frame, capped by MAX_RETRY_COUNT.
         */
        int retryCount;
        int surfaceRecoveryCount;
        volatile boolean released;
        volatile Thread progressThread;
        volatile boolean stopProgressUpdates;
        Runnable prepareTimeoutRunnable;
        Runnable surfaceRecoveryRunnable;
        Runnable retryRunnable;
        volatile boolean firstFrameRendered;
        /**
         * Once set, it is never cleared, so the handle stays inert until destroyed.
         */
        volatile boolean terminalErrorReported;

        /**
         * Private, so records are only created inside VideoPlayer.
         */
        private PlayerInfo() {
        }
    }
}
