/*
 * Hosts one video surface, either a TextureView or a SurfaceView chosen once at construction,
 * sizes it to the video's aspect ratio, centres it, and forwards its lifecycle to one
 * SurfaceListener. Each inner view takes a fresh number from the generation counter, and its
 * callbacks keep that number. Host events (attach, detach, visible) report the counter's current
 * value instead. Release bumps the counter once more, so a listener comparing numbers can drop
 * reports from a replaced or released surface. Alpha hides the inner view from
 * resetFirstFrameVisibility until revealFirstFrame, and on the texture path the listener is asked
 * on each frame update while that wait lasts.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view a video is shown in. It hosts a SurfaceView or a TextureView, keeps the video's aspect
 * inside its own bounds, and reports the inner surface's life to its SurfaceListener, each report
 * tagged with the generation of the surface it comes from.
 */
public class VideoHostView extends FrameLayout {

    public interface SurfaceListener {
        void onSurfaceHolderReady(int generation, SurfaceHolder holder);

        void onSurfaceReady(int generation, Surface surface);

        void onSurfaceLost(int generation);

        /**
         * @return true once the first frame has been taken; false asks again on the next frame
         */
        boolean onFrameAvailable(int generation);

        void onHostAttached(int generation);

        void onHostVisible(int generation);

        void onHostDetached(int generation);
    }

    /**
     * Fixed at construction. recoverSurface does nothing on the texture path, and only the texture
     * path creates textureSurface or asks onFrameAvailable.
     */
    private final boolean useTextureView;
    private SurfaceListener listener;
    private View surfaceView;
    /**
     * The Surface wrapping the current SurfaceTexture is made here, so it is released both when
     * the texture is destroyed and in release.
     */
    private Surface textureSurface;
    /**
     * Starts at 0, so the first inner view gets 1; each new inner view and each release add one.
     */
    private int generation;
    private int videoWidth;
    private int videoHeight;
    /**
     * True from resetFirstFrameVisibility until revealFirstFrame, or until the listener takes a
     * frame. While it is true, any inner view that gets added starts at alpha 0.
     */
    private boolean waitingFirstFrame;
    private boolean released;

    public VideoHostView(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        // The inner view is added at once, so its surface callbacks can fire before
        // setSurfaceListener is called; reports made while listener is null are dropped.
        addSurfaceView();
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.listener = listener;
    }

    public int getGeneration() {
        return generation;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Triggers onMeasure, which refits the inner view to the new aspect; a zero or negative
        // size makes the inner view fill the host.
        requestLayout();
    }

    /**
     * Hides the texture until revealFirstFrame, so no stale or black frame shows.
     */
    public void resetFirstFrameVisibility() {
        waitingFirstFrame = true;
        if (surfaceView != null) surfaceView.setAlpha(0f);
    }

    /**
     * Clears the flag and restores alpha. On the SurfaceView path there is no frame callback, so
     * this call is the only thing that shows the video again.
     */
    public void revealFirstFrame() {
        waitingFirstFrame = false;
        if (surfaceView != null) surfaceView.setAlpha(1f);
    }

    public boolean isSurfaceRecoveryReady() {
        // isShown also requires every ancestor to be visible, so a hidden parent holds recovery
        // back.
        return !released && isAttachedToWindow() && isShown();
    }

    /**
     * Replaces the inner SurfaceView, so the system makes a new surface for it.
     */
    public void recoverSurface() {
        // Removing the old view ends its surface, and the new view gets a higher generation, so
        // later reports from the old one can be told apart.
        if (released || useTextureView) return;
        removeView(surfaceView);
        addSurfaceView();
    }

    public void release() {
        released = true;
        // After this, getGeneration matches no surface's generation.
        generation++;
        // The listener is dropped before the views are removed, so the destroyed callbacks fired
        // by the removal reach no one.
        listener = null;
        removeAllViews();
        surfaceView = null;
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
    }

    private void addSurfaceView() {
        // Captured by the callbacks below, so each report names the view it came from even after a
        // newer view replaces it.
        final int gen = ++generation;
        if (useTextureView) {
            TextureView view = new TextureView(getContext());
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    textureSurface = new Surface(texture);
                    if (listener != null) listener.onSurfaceReady(gen, textureSurface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    if (listener != null) listener.onSurfaceLost(gen);
                    if (textureSurface != null) {
                        textureSurface.release();
                        textureSurface = null;
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                    // Asks again on each update until the listener returns true; alpha is not
                    // touched here.
                    if (waitingFirstFrame && listener != null) waitingFirstFrame = !listener.onFrameAvailable(gen);
                }
            });
            surfaceView = view;
        } else {
            SurfaceView view = new SurfaceView(getContext());
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (listener != null) listener.onSurfaceHolderReady(gen, holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (listener != null) listener.onSurfaceLost(gen);
                }
            });
            surfaceView = view;
        }
        // A view added while the first frame is still awaited, for example by recoverSurface,
        // starts hidden too.
        if (waitingFirstFrame) surfaceView.setAlpha(0f);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The host takes the size its parent offers, not its child's; the inner view is then
        // fitted inside that size.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (surfaceView == null) return;
        int childWidth = width;
        int childHeight = height;
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Fit the video inside the host, keeping its aspect.
            if ((long) videoWidth * height > (long) videoHeight * width) {
                // Cross-multiplying in long compares aspects without division or int overflow.
                // Example: a 1080x1920 host with 1920x1080 video gives 1920*1920 > 1080*1080, so
                // height = 1080*1080/1920 = 607 (truncated) and width stays 1080.
                childHeight = (int) ((long) width * videoHeight / videoWidth);
            } else {
                // The video is taller or has equal aspect: height stays full and width shrinks;
                // equal aspects keep the host's width.
                childWidth = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (surfaceView == null) return;
        // Centres the inner view with equal bars; with the example above, y = (1920 - 607) / 2 =
        // 656.
        int x = (right - left - surfaceView.getMeasuredWidth()) / 2;
        int y = (bottom - top - surfaceView.getMeasuredHeight()) / 2;
        surfaceView.layout(x, y, x + surfaceView.getMeasuredWidth(), y + surfaceView.getMeasuredHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Host events carry the counter's current value, not a captured one.
        if (listener != null) listener.onHostAttached(generation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) listener.onHostDetached(generation);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Fires for changes to this view or to an ancestor; only a change that leaves the host
        // shown is reported.
        if (listener != null && isShown()) listener.onHostVisible(generation);
    }
}
