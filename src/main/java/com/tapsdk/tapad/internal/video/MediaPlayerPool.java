/*
 * Keeps up to four idle MediaPlayers in one shared, synchronized pool. warmUp fills it ahead of
 * time, acquire hands one out or returns null, and release resets a player back in, releasing it
 * outright once four are idle. The counters feed only getStats.
 */
package com.tapsdk.tapad.internal.video;

import android.media.MediaPlayer;

import java.util.ArrayDeque;

/**
 * A process-wide pool of idle MediaPlayers, so a new video need not wait for a player to be made.
 */
public final class MediaPlayerPool {
    private static final int MAX_IDLE = 4;
    private static final MediaPlayerPool INSTANCE = new MediaPlayerPool();

    private final ArrayDeque<MediaPlayer> idle = new ArrayDeque<>();
    private int created;
    private int reused;
    private int released;

    private MediaPlayerPool() {
    }

    public static MediaPlayerPool getInstance() {
        return INSTANCE;
    }

    /**
     * Makes players until count are idle (at most the pool's size).
     */
    public synchronized void warmUp(int count) {
        // warmUp(10) stops at four, and a count at or below the idle size adds nothing.
        while (idle.size() < Math.min(count, MAX_IDLE)) {
            // push and poll both work at the head, so the most recently returned player is handed
            // out first.
            idle.push(new MediaPlayer());
            created++;
        }
    }

    /**
     * @return an idle player, or null when there is none
     */
    public synchronized MediaPlayer acquire() {
        MediaPlayer player = idle.poll();
        if (player != null) {
            reused++;
        }
        return player;
    }

    /**
     * Resets the player back into the pool, or releases it when the pool is full. A reset that
     * throws reaches the caller, which then calls forceRelease.
     */
    public void release(MediaPlayer player) {
        // The reset runs outside the lock, so other threads are not held up by it.
        player.reset();
        synchronized (this) {
            if (idle.size() < MAX_IDLE) {
                idle.push(player);
                return;
            }
        }
        forceRelease(player);
    }

    public void forceRelease(MediaPlayer player) {
        synchronized (this) {
            released++;
        }
        // Errors from release are swallowed after the count is taken.
        try {
            player.release();
        } catch (Throwable ignored) {
        }
    }

    public synchronized String getStats() {
        return "idle=" + idle.size() + ", created=" + created + ", reused=" + reused + ", released=" + released;
    }
}
