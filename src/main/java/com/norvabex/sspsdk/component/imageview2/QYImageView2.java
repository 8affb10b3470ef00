/*
 * Shows a static bitmap, an animated drawable or a GIF Movie, fetched by URL or read from a file,
 * with rounded corners, an optional stroke and optional blur. loadImage answers from a memory
 * cache when it can and otherwise hands a FetchImageTask to TaskExecutor; loadFile always hands
 * the file to a LoadFileTask. Decoded bytes go through decodeAndShow, which picks ImageDecoder,
 * Movie or BitmapDecoder. Each result or failure reaches the main thread as a task posted on
 * mainHandler. imageUrl names the newest request so older results can be dropped, and onDraw plays
 * Movie frames through a matrix built from the scale type.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvabex.sspsdk.internal.BitmapDecoder;
import com.norvabex.sspsdk.internal.BlurUtils;
import com.norvabex.sspsdk.internal.CacheKeyUtil;
import com.norvabex.sspsdk.internal.DisplayUtils;
import com.norvabex.sspsdk.internal.ImageLoadListener;
import com.norvabex.sspsdk.internal.ImageLoader;
import com.norvabex.sspsdk.internal.ImageViewCallback;
import com.norvabex.sspsdk.internal.MemoryCache;
import com.norvabex.sspsdk.internal.SspLog;
import com.norvabex.sspsdk.internal.StringUtils;
import com.norvabex.sspsdk.internal.TaskExecutor;

import java.io.File;
import java.nio.ByteBuffer;

public class QYImageView2 extends AppCompatImageView {
    //解码后播放的动图
    Movie movie;
    /**
     * Token of the newest request: the URL given to loadImage, or the "file:" string built by
     * loadFile. The show tasks compare against it to drop results of requests that have since been
     * replaced.
     */
    String imageUrl;
    ImageLoadListener listener;
    /**
     * Worker threads reach the view only through tasks posted here.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 圆角和描边
    private final RectF strokeRect = new RectF();
    private final RectF clipRect = new RectF();
    private final Path clipPath = new Path();
    /**
     * True when rounding comes from clipping to the view outline. onDraw clips with clipPath only
     * while this is false.
     */
    private boolean outlineClip = false;
    float cornerRadius = 0;
    private int strokeWidth = 0;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private        boolean blurEnabled = false;
    /**
     * In dp. applyBlurEffect converts it to pixels for RenderEffect, while applyBitmap clamps it
     * to at most 25 for BlurUtils.
     */
    private final int     blurRadius   = 60;
/// /////////////////////////////////////////////////////////////////
// API
/// /////////////////////////////////////////////////////////////////

    /**
     * 加载图片：先查内存缓存，未命中时交给加载器异步加载
     */
    public final void loadImage(String url) {
        // Set first, so any result still pending from an earlier call no longer matches the token.
        imageUrl = url;
        resetAnimation();
        //url为空时按失败处理
        if (StringUtils.isEmpty(imageUrl)) {
            notifyLoadFailed(0);
            return;
        }

        // 同步检查内存缓存

        try {
            // Checks the context-wide MemoryCache before the loader exists. Any error here just
            // falls through to the loader path.
            String cacheName = CacheKeyUtil.toKey(url);
            Bitmap cached = MemoryCache.getInstance(getContext()).cache.get(cacheName);
            if (cached != null) {
                applyBitmap(cached, url);
                return;
            }
        } catch (Throwable ignore) {}

        Context context = getContext();
        // Double-checked creation of the shared loader. It is built on the application context, so
        // this view's Activity context is not handed to it.
        if (ImageLoader.instance == null) {
            synchronized (ImageLoader.class) {
                //检查是否需要重复赋值
                if (ImageLoader.instance == null) {
                    ImageLoader.instance = new ImageLoader(context.getApplicationContext());
                }
            }
        }

        ImageLoader loader = ImageLoader.instance;
        ImageViewCallback callback = new ImageViewCallback(this, url);
        long start = SystemClock.uptimeMillis();
        String key = CacheKeyUtil.toKey(url);
        // Second lookup, this time in the loader's own cache. A miss schedules FetchImageTask with
        // the key, the callback and the request's start time.
        Bitmap bitmap = loader.memoryCache.cache.get(key);
        if (bitmap != null) {
            // 仅当地址未被新的请求替换时才应用
            if (url.equals(imageUrl)) {
                applyBitmap(bitmap, url);
            }
        } else {
            TaskExecutor.instance.execute(new FetchImageTask(loader, key, callback, url, start));
        }
    }

    public final float getAspectRatio(){
        return aspectRatio;
    }

    /**
     * On API 31 and higher the blur is a RenderEffect on the whole view. Below that, only bitmaps
     * passed to applyBitmap after this call get blurred, so call it before loading.
     */
    public final void enableBlur() {
        blurEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) applyBlurEffect();
        invalidate();//重绘
    }

    // 设置圆角半径和描边
    public  final void refreshStyle(){
        // Sets fixed values: 10 dp corners and a zero-width transparent stroke, so onDraw draws no
        // stroke afterwards. If the view has no size yet, updateClipPath turns outline clipping
        // off until onSizeChanged runs.
        cornerRadius = DisplayUtils.dpToPx(getContext(), 10);
        strokeWidth = DisplayUtils.dpToPx(getContext(), 0);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.TRANSPARENT);
        updateClipPath(getWidth(), getHeight());
        invalidate();
    }

    public final void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * 加载文件，不走缓存逻辑
     */
    public final void loadFile(String filePath) {
        File file = new File(filePath);
        // The token includes the modification time and the length, so a rewritten file at the same
        // path gives a new token. The "file:" prefix stops cacheFetched from caching the result.
        // For a missing file, lastModified and length are both 0.
        imageUrl = "file:" + filePath + ":" + file.lastModified() + ":" + file.length();
        resetAnimation();
        if (StringUtils.isEmpty(filePath) || !file.exists() || !file.isFile() || file.length() <= 0) {

            notifyLoadFailed(0);
            return;
        }

        // Reading and decoding the file happen on TaskExecutor, not on the calling thread.
        TaskExecutor.instance.execute(new LoadFileTask(this, imageUrl, file, filePath));
    }

    //重置动画
    final void resetAnimation() {
        // Clearing movieStartTime makes the next Movie start again from its first frame.
        movie = null;
        movieStartTime = 0;
        movieDuration = 0;
        Drawable d = getDrawable();

        // AnimatedImageDrawable exists only from API 28. Stopping the old drawable keeps it from
        // animating after its request is replaced or the view is detached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && d instanceof AnimatedImageDrawable) {
            try {
                ((AnimatedImageDrawable) d).stop();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 在主线程通知加载失败（仅在设置了监听时）
     */
    private void notifyLoadFailed(final int resCode) {
        // Nothing is posted without a listener. When there is one, the failure reaches it on the
        // main thread through LoadFailedTask, so worker threads may call this.
        if (listener == null) return;
        mainHandler.post(new LoadFailedTask(this, resCode));
    }

    /**
     * Kept as a field and reset on each frame, so onDraw builds no new matrix per frame.
     */
    private final Matrix movieMatrix = new Matrix();
    /**
     * ShowBitmapTask, ShowDrawableTask and ShowMovieTask set this from what they show. It is 0 until then.
     */
    float aspectRatio = 0f;        // 宽高比

    //动画开始时间与时长
    long movieStartTime = 0;
    /**
     * onDraw takes elapsed uptime modulo this value, so it is read as the loop length in
     * milliseconds.
     */
    int movieDuration = 0;

    // ── 构造函数 ──
    public QYImageView2(Context context) {
        super(context);
        // Each constructor sets the stroke style and the transparent colour. CENTER_CROP applies
        // only when no scale type was set.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.TRANSPARENT);
        if (getScaleType() == null) setScaleType(ScaleType.CENTER_CROP);
    }

    public QYImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.TRANSPARENT);
        if (getScaleType() == null) setScaleType(ScaleType.CENTER_CROP);
    }

    public QYImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.TRANSPARENT);
        if (getScaleType() == null) setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outline clip depends on the size, so it is rebuilt here.
        updateClipPath(w, h);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the Movie stops onDraw from requesting further animation frames once the view
        // is off the window.
        resetAnimation();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // ① 圆角裁剪（仅 clipPath 兜底路径需要）
        int saveCount = -1;
        // Path clipping runs only for rounded corners when outline clipping is off and the path
        // holds a shape.
        if ((cornerRadius > 0 && !outlineClip) && !clipPath.isEmpty()) {
            saveCount = canvas.save();
            canvas.clipPath(clipPath);
        }

        // ── 绘制图片内容 ──
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStartTime == 0) movieStartTime = now;
            // Example: with a 1000 ms loop and 2500 ms since the first frame, the frame time is
            // 2500 % 1000 = 500.
            int relTime = (int) ((now - movieStartTime) % movieDuration);
            movie.setTime(relTime);

            // ★ 关键：将 Movie 渲染到可见尺寸时需要 canvas 缩放
            int viewW = getWidth();
            int viewH = getHeight();
            int movieW = movie.width();
            int movieH = movie.height();

            // If the view or the movie has a zero size, no matrix is built and the frame is drawn
            // unscaled at the origin.
            if (movieW > 0 && movieH > 0 && viewW > 0 && viewH > 0) {
                // 按 ScaleType 计算矩阵，默认 CENTER_CROP
                ScaleType st = getScaleType() != null ? getScaleType() : ScaleType.CENTER_CROP;
                movieMatrix.reset();

                float scale;
                float dx;
                float dy;

                switch (st) {
                    case FIT_XY:
                        // 拉伸填满（不保持宽高比）
                        movieMatrix.setScale((float) viewW / movieW, (float) viewH / movieH);
                        break;

                    case FIT_CENTER:
                    case CENTER_INSIDE:
                    case FIT_START:
                    case FIT_END:
                        // FIT 系列：保持宽高比，缩放以适应视图
                        scale = Math.min((float) viewW / movieW,(float) viewH / movieH);
                        dx = (viewW - movieW * scale) * 0.5f;
                        dy = (viewH - movieH * scale) * 0.5f;
                        movieMatrix.setScale(scale, scale);
                        if (st == ScaleType.FIT_START) {
                            dx = 0;
                            dy = 0;
                        } else if (st == ScaleType.FIT_END) {
                            dx = viewW - movieW * scale;
                            dy = viewH - movieH * scale;
                        }
                        movieMatrix.postTranslate(dx, dy);
                        break;

                    case CENTER_CROP:
                    default:
                        // CENTER_CROP: 缩放填满视图，裁剪溢出
                        scale = Math.max((float) viewW / movieW, (float) viewH / movieH);
                        dx = (viewW - movieW * scale) * 0.5f;
                        dy = (viewH - movieH * scale) * 0.5f;
                        movieMatrix.setScale(scale, scale);
                        // CENTER throws away the scale and only centres the movie: a 100x100 movie
                        // in a 200x100 view gets dx = 50, dy = 0.
                        if (st == ScaleType.CENTER) {
                            // CENTER: 不缩放，居中显示
                            movieMatrix.reset();
                            dx = (viewW - movieW) * 0.5f;
                            dy = (viewH - movieH) * 0.5f;
                        }
                        movieMatrix.postTranslate(dx, dy);
                        break;
                }

                // The matrix is applied inside its own save, so the corner clip and the stroke
                // drawn later stay in view coordinates.
                int matrixSaveCount = canvas.save();
                canvas.concat(movieMatrix);
                movie.draw(canvas, 0, 0);
                canvas.restoreToCount(matrixSaveCount);
            } else {
                // 尺寸无效时直接绘制
                movie.draw(canvas, 0, 0);
            }
            // Requests the next frame for as long as a Movie is set; this drives the animation
            // loop.
            postInvalidateOnAnimation();
        } else {
            super.onDraw(canvas);
        }

        // ② 恢复圆角裁剪
        if (saveCount != -1) canvas.restoreToCount(saveCount);

        // ③ 绘制描边（strokeWidth > 0 时生效）
        if (strokeWidth > 0) {
            // The stroke is centred on its path, so insetting by half its width keeps it inside
            // the view. Example: a width of 4 gives an inset of 2, a rect of (2, 2, w-2, h-2), and
            // with a 30 px corner the stroke radius becomes 28.
            final float inset = strokeWidth / 2f;
            final int w = getWidth(), h = getHeight();
            if (w > 0 && h > 0) {
                strokeRect.set(
                        inset, inset,
                        w - inset, h - inset
                );
                float sr = Math.max(0, cornerRadius - inset);
                if (sr > 0) {
                    canvas.drawRoundRect(strokeRect, sr, sr, strokePaint);
                } else {
                    // A stroke inset as deep as the corner radius or deeper is drawn with square
                    // corners.
                    canvas.drawRect(strokeRect, strokePaint);
                }
            }
        }
    }

    /**
     * 更新圆角裁剪
     */
    private void updateClipPath(int w, int h) {
        clipPath.reset();
        // A view with no size gets no clipping at all; onSizeChanged calls this again once the
        // size is known.
        if (w <= 0 || h <= 0) {
            setClipToOutline(false);
            outlineClip = false;
            return;
        }
        if (cornerRadius > 0) {
            outlineClip = true;
            // The provider is created and installed only once. invalidateOutline then makes it
            // recompute the outline for the current size.
            if (outlineProvider == null) {
                outlineProvider = new RoundOutlineProvider(this);
                setOutlineProvider(outlineProvider);
            }
            setClipToOutline(true);
            invalidateOutline();
        } else {
            setClipToOutline(false);
            outlineClip = false;
            if (cornerRadius > 0) {
                clipRect.set(0, 0, w, h);
                clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
            }
        }
    }

    /**
     * Created lazily by updateClipPath the first time corners are rounded.
     */
    private RoundOutlineProvider outlineProvider;

    final void applyBlurEffect() {
        // RenderEffect exists only from API 31; older versions blur bitmaps in applyBitmap
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        if (!blurEnabled || blurRadius <= 0) {
            setRenderEffect(null);
            return;
        }
        float r = DisplayUtils.dpToPx(getContext(), blurRadius);
        boolean canApply = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (r > 0);
        setRenderEffect(canApply ? RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP) : null);
    }

    // API 28 以上用 ImageDecoder 解码，失败时 GIF 回退到 Movie，其余按静态图解码
    static void decodeAndShow(QYImageView2 view, byte[] data, String url) {
        // Decoding runs on the calling thread. Only the show step or the failure is posted to the
        // main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // API 28+ 解码为 Drawable（动图为 AnimatedImageDrawable）
                ImageDecoder.Source source;
                source = ImageDecoder.createSource(ByteBuffer.wrap(data));
                final Drawable drawable = ImageDecoder.decodeDrawable(source);
                // Only still images are cached. An AnimatedImageDrawable is shown but not stored,
                // so a cache hit in loadImage always brings back a still bitmap.
                if (drawable instanceof BitmapDrawable) cacheFetched(url, ((BitmapDrawable) drawable).getBitmap());
                view.mainHandler.post(new ShowDrawableTask(view, drawable, url));
                return;
            } catch (Throwable t) {
                // Any ImageDecoder failure, an unsupported format included, falls through to the
                // GIF check and then to BitmapDecoder.
                SspLog.error("ssp_ImageView2", "decode animated drawable failed, fallback to Movie", t);
            }
        }

        // GIF 文件头检测（GIF87a / GIF89a）
        boolean isGif = data != null
                && data.length >= 6
                && (data[0] == 'G')
                && (data[1] == 'I')
                && (data[2] == 'F')
                && (data[3] == '8')
                && (data[4] == '7' || data[4] == '9')
                && (data[5] == 'a');

        if (isGif) {
            Movie movie;
            try {
                movie = Movie.decodeByteArray(data, 0, data.length);
            } catch (Throwable t) {
                SspLog.error("ssp_ImageView2", "Movie.decodeByteArray failed", t);
                view.notifyLoadFailed(0);
                return;
            }
            // A null Movie is reported as a failure, just like a thrown decode error.
            if (movie == null) {
                view.notifyLoadFailed(0);
                return;
            }
            view.mainHandler.post(new ShowMovieTask(movie, view, url)); //Movie mode
            return;
        }

        // 普通静态图
        Bitmap bmp = null;
        try {
            bmp = BitmapDecoder.decode(data, null, 0, 0);
        } catch (Throwable t) {
            SspLog.error("ssp_ImageView2", "decode bitmap failed: " + url, t);
            view.notifyLoadFailed(0);
            return;
        }

        if (bmp == null) {
            view.notifyLoadFailed(0);
            return;
        }

        // The unblurred bitmap is what goes into the cache. applyBitmap blurs it again each time
        // it is shown, cache hits in loadImage included.
        cacheFetched(url, bmp);
        view.applyBitmap(bmp, url);
    }

    // 缓存拉取到的静态图；loadFile 的请求以 "file:" 开头，不走缓存
    private static void cacheFetched(String url, Bitmap bmp) {
        // Nothing is cached while the shared loader has not been created yet.
        if (ImageLoader.instance != null && !url.startsWith("file:")) {
            ImageLoader.instance.memoryCache.cache.put(CacheKeyUtil.toKey(url), bmp);
        }
    }

    // 应用静态图，API 31 以下在此对位图做模糊
    private void applyBitmap(Bitmap bmp, String url) {
        if (blurEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The radius is clamped to between 1 and 25, so the configured 60 becomes 25.
            bmp = BlurUtils.blur(getContext(), bmp, Math.min(25f, Math.max(1, blurRadius)));
        }
        // The task stops any running animation and sets the aspect ratio on the main thread, once
        // it has checked that url is still the newest request.
        mainHandler.post(new ShowBitmapTask(this, bmp, url));
    }

    /**
     * Static entry points that let tasks holding only a view reference post a Movie or report a
     * failure through the view's own handler.
     */
    static void showMovie(Movie resolvedMovie, QYImageView2 view, String url) {
        view.mainHandler.post(new ShowMovieTask(resolvedMovie, view, url));
    }

    static void notifyLoadFailedOf(QYImageView2 view, int errorCode){
        view.notifyLoadFailed(errorCode);
    }


}
