/*
 * Loads two images into a QYImageView2 hosted in a Robolectric activity: a 160x90 PNG from a
 * temporary file, then a 300x100 PNG served by a JDK HttpServer on the loopback address. Loading
 * happens on background threads while the view's show tasks run on the main thread, so
 * showWhenLoaded polls the view and idles the main looper until a drawable appears. For each load
 * it prints the drawable's size and the view's aspect ratio.
 */
package com.norvabex.sspsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.norvabex.sspsdk.component.imageview2.QYImageView2;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Plays an app with the image view in its activity: loads a local file, then a URL served on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewExample {
    /**
     * Encodes a blank RGB image of the given size as PNG bytes in memory, so no image fixtures are
     * needed.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Waits at most 300 rounds of 10 ms, about three seconds; each round idles the main looper so
     * tasks posted there get to run. If nothing arrives it prints "nothing".
     */
    private static void showWhenLoaded(QYImageView2 view, String what) throws Exception {
        for (int i = 0; i < 300 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Drawable d = view.getDrawable();
        System.out.println("[image] " + what + ": " + (d == null ? "nothing"
                : d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight()) + ", aspect ratio " + view.getAspectRatio());
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QYImageView2 view = new QYImageView2(activity);
        activity.setContentView(view);
        // Failures are printed with their code instead of failing the test.
        view.setListener(code -> System.out.println("[image] load failed: " + code));

        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), png(160, 90));
        view.loadFile(file.getPath());
        showWhenLoaded(view, "file " + file.getName());

        byte[] banner = png(300, 100);
        // Port 0 lets the system choose a free port, which getAddress reports back for the URL
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, banner.length);
            exchange.getResponseBody().write(banner);
            exchange.close();
        });
        server.start();
        // Clearing the file's drawable first makes the wait loop stop only on the new image.
        view.setImageDrawable(null);
        view.loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
        showWhenLoaded(view, "URL /banner.png");
        server.stop(0);
        file.delete();
    }
}
