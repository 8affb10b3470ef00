/*
 * Main-thread step that installs a decoded Movie on the view once its url is confirmed to still be
 * the view's request. It records the Movie's ratio and duration, switches the view to a software
 * layer, and clears any drawable before asking for a redraw.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.Movie;
import android.view.View;

/**
 * Starts a GIF Movie on the main thread (the fallback below API 28): onDraw then plays it frame by
 * frame. A Movie that reports no duration plays as one second.
 */
final class ShowMovieTask implements Runnable {
    private final Movie movie;
    private final QYImageView2 view;
    private final String url;

    ShowMovieTask(Movie movie, QYImageView2 view, String url) {
        this.movie = movie;
        this.view = view;
        this.url = url;
    }

    @Override
    public void run() {
        if (url == null || !url.equals(view.imageUrl)) return;
        view.resetAnimation();
        if (movie.width() > 0 && movie.height() > 0) view.aspectRatio = (float) movie.width() / movie.height();
        // For example, a reported duration of 0 becomes 1000 ms, while 1200 stays 1200.
        view.movieDuration = movie.duration() > 0 ? movie.duration() : 1000;
        view.movie = movie;
        // Movie draws only on a software layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The drawable is cleared so the Movie is what onDraw paints. invalidate then schedules
        // the first frame.
        view.setImageDrawable(null);
        view.invalidate();
    }
}
