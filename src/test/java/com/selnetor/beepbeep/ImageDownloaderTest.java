/*
 * Checks that ImageDownloaderAsync fetches an image over HTTP and hands a Drawable to its handler,
 * using a one-route loopback server that serves a PNG from the app's resources.
 */
package com.selnetor.beepbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    private Drawable image;

    @Test
    public void fetchesTheImageForItsHandler() throws Exception {
        // An image host on loopback. It answers as a plain byte stream: for an image type the JVM,
        // unlike Android, would hand URL.getContent an AWT image source instead of the stream.
        byte[] png = Files.readAllBytes(Paths.get("res/drawable/congestion_severe.png"));
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        host.start();

        new ImageDownloaderAsync(new ImageDownloaderAsync.ResponseHandler() {
            @Override
            public void response(Drawable downloaded) {
                image = downloaded;
            }
        }, "http://127.0.0.1:" + host.getAddress().getPort() + "/icon.png").execute();

        // The handler runs on the main looper, which runUntil idles while polling for up to ten
        // seconds.
        assertTrue(AppStart.runUntil(() -> image != null));
        host.stop(0);
        // A decoded drawable of the asserted width shows the bytes became an image, not just a
        // non-null result.
        assertEquals(32, image.getIntrinsicWidth());
    }
}
