/*
 * Exercises an image view's loading against a loopback HTTP server and temporary files under
 * Robolectric, covering network and file loads, cache reuse, failure reports to a listener,
 * ordering between overlapping requests, and outline and blur styling. setUp starts a fresh server
 * and view for every test, and the view's listener appends each reported int to failures. tearDown
 * stops the server. Background results are awaited by polling while draining the main looper,
 * because the asserted state only appears after queued main-thread work runs.
 */
package com.norvabex.sspsdk.component.imageview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QYImageView2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Counts every request the server receives, whatever its path, so a test can tell whether a
     * second load went to the network or not.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private QYImageView2 view;
    /**
     * Each int the listener receives, in order; tests check its size to prove a failure is
     * reported exactly once.
     */
    private final List<Integer> failures = new ArrayList<>();

    /**
     * Encodes a blank w×h RGB image in the given ImageIO format ("png" or "gif"), giving real
     * bytes whose decoded size the view's drawable must report back.
     */
    static byte[] image(String format, int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back, so tests never clash on a
        // fixed one; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] wide = image("png", 40, 20);
        byte[] tall = image("png", 10, 30);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /wide.png and /slow.png serve the 40×20 image, /tall.png the 10×30 one, /junk three
            // bytes that are no image; any other path gets null, which becomes a 404.
            byte[] body = path.equals("/wide.png") ? wide : path.equals("/slow.png") ? wide
                    : path.equals("/tall.png") ? tall : path.equals("/junk") ? new byte[]{1, 2, 3} : null;
            if (path.equals("/slow.png")) {
                try {
                    // The delay makes /slow.png answer after a request started later, which
                    // newerRequestWinsOverOlder depends on.
                    Thread.sleep(400);
                } catch (InterruptedException ignored) {
                }
            }
            // A length of -1 tells HttpServer there is no response body, used for the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new QYImageView2(activity);
        activity.setContentView(view);
        view.setListener(failures::add);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 500 times at 10 ms (about 5 s), idling the main looper each round so posted work
     * runs; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Checks the drawable's intrinsic size and that getAspectRatio equals width over height, e.g.
     * 40 / 20 = 2.0 within 0.001.
     */
    private void assertShows(int w, int h) {
        Drawable d = view.getDrawable();
        assertNotNull(d);
        assertEquals(w, d.getIntrinsicWidth());
        assertEquals(h, d.getIntrinsicHeight());
        assertEquals((float) w / h, view.getAspectRatio(), 0.001f);
    }

    @Test
    public void loadImageShowsItThenServesItFromTheCache() throws Exception {
        view.loadImage(url("/wide.png"));
        await(() -> view.getDrawable() != null);
        assertShows(40, 20);
        assertEquals(1, hits.get());

        // Clearing the drawable first means the next assertShows passes only if the reload set it
        // again; a single idle with no waiting and hits still at 1 shows it came without a second
        // fetch.
        view.setImageDrawable(null);
        view.loadImage(url("/wide.png"));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(40, 20);
        assertEquals(1, hits.get());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void failedLoadsTellTheListenerOnceOnTheMainThread() throws Exception {
        // An empty URL and a 404 must each give one failure, the first reported as 0; the extra
        // sleep and idle give any duplicate report time to land before the count is checked.
        view.loadImage("");
        await(() -> failures.size() == 1);
        view.loadImage(url("/missing.png"));
        await(() -> failures.size() == 2);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, failures.size());
        assertEquals(0, (int) failures.get(0));
    }

    /**
     * A device's decoders, which reject bytes that are no image; Robolectric's own decode anything.
     */
    @Implements(ImageDecoder.class)
    public static class ShadowRejectingImageDecoder {
        @Implementation
        protected static Drawable decodeDrawable(ImageDecoder.Source source) throws IOException {
            throw new IOException("not an image");
        }
    }

    /**
     * BitmapFactory returns null for data it can't decode, and the ImageDecoder shadow above
     * always throws, so both decoding paths fail for /junk.
     */
    @Implements(BitmapFactory.class)
    public static class ShadowRejectingBitmapFactory {
        @Implementation
        protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
            return null;
        }
    }

    @Test
    @Config(shadows = {ShadowRejectingImageDecoder.class, ShadowRejectingBitmapFactory.class})
    public void bytesThatDontDecodeTellTheListenerOnce() throws Exception {
        view.loadImage(url("/junk"));
        await(() -> failures.size() == 1);
        // Waits past the first failure so a second report from another decode path would show up.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
    }

    @Test
    public void newerRequestWinsOverOlder() throws Exception {
        // slow.png is requested first but answered about 400 ms after tall.png; the 600 ms sleep
        // lets the slow response arrive, and the view must still show the 10×30 image.
        view.loadImage(url("/slow.png"));
        view.loadImage(url("/tall.png"));
        await(() -> hits.get() == 2 && view.getDrawable() != null);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(10, 30);
    }

    @Test
    public void lateDecodeOfAnOlderRequestIsDropped() throws Exception {
        view.loadImage(url("/tall.png"));
        await(() -> view.getDrawable() != null);
        // Feeds a 40×20 decode for a URL that is no longer current straight into decodeAndShow;
        // the view must keep the 10×30 image.
        QYImageView2.decodeAndShow(view, image("png", 40, 20), url("/wide.png"));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(10, 30);
    }

    /** A GIF decoder that gives a Movie, as a device's does. */
    @Implements(Movie.class)
    public static class ShadowDecodingMovie {
        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) {
            // Movie has no public constructor, so ReflectionHelpers calls the one taking a long to
            // give the view a non-null Movie.
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
    }

    @Test
    @Config(shadows = {ShadowRejectingImageDecoder.class, ShadowDecodingMovie.class})
    public void lateStillOfAnOlderRequestLeavesTheNewerGifPlaying() throws Exception {
        File gif = folder.newFile("b.gif");
        Files.write(gif.toPath(), image("gif", 50, 25));
        view.loadFile(gif.getPath());
        await(() -> view.movie != null);
        byte[] png = image("png", 40, 20);
        // The late decode runs on its own thread, joined before idling, as a background load
        // would; the GIF loaded after it must keep playing with no still drawable set.
        Thread worker = new Thread(() -> QYImageView2.decodeAndShow(view, png, url("/wide.png")));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.movie);
        assertNull(view.getDrawable());
    }

    @Test
    public void loadFileShowsPngAndGifAndReportsMissingOrEmpty() throws Exception {
        File png = folder.newFile("a.png");
        Files.write(png.toPath(), image("png", 30, 60));
        view.loadFile(png.getPath());
        await(() -> view.getDrawable() != null);
        assertShows(30, 60);

        File gif = folder.newFile("b.gif");
        Files.write(gif.toPath(), image("gif", 50, 25));
        view.loadFile(gif.getPath());
        // Waits for width 50 rather than for a non-null drawable, since the PNG from the previous
        // step is still shown.
        await(() -> view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == 50);
        assertShows(50, 25);

        // A file that doesn't exist and an existing empty file must each count as one failure, two
        // in total.
        view.loadFile(new File(folder.getRoot(), "none.png").getPath());
        view.loadFile(folder.newFile("empty.png").getPath());
        await(() -> failures.size() == 2);
    }

    @Test
    public void roundedOutlineAndBlur() {
        RenderEffect[] effect = {null};
        // The subclass records what setRenderEffect receives so the test can see enableBlur pass a
        // non-null effect.
        view = new QYImageView2(view.getContext()) {
            @Override
            public void setRenderEffect(RenderEffect renderEffect) {
                effect[0] = renderEffect;
                super.setRenderEffect(renderEffect);
            }
        };
        // Gives the view a 200×100 size before refreshStyle so the outline has bounds.
        view.layout(0, 0, 200, 100);
        view.refreshStyle();
        assertTrue(view.getClipToOutline());
        Outline outline = new Outline();
        view.getOutlineProvider().getOutline(view, outline);
        float density = view.getResources().getDisplayMetrics().density;
        // Expects a 10 dp radius rounded to pixels: density 1.0 gives (int) (10 + 0.5) = 10,
        // density 2.0 gives 20.
        assertEquals((int) (10 * density + 0.5f), outline.getRadius(), 0.001f);

        view.enableBlur();
        assertNotNull(effect[0]);
    }
}
