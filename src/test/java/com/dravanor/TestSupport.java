/*
 * Helpers shared by the tests: idleUntil pumps the main looper while the app's work finishes on
 * other threads, and jpeg builds photo bytes of a chosen size.
 */
package com.dravanor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's background work, and a photo to hand it. */
class TestSupport {

    /** Runs the main looper until the condition holds, as the app's AsyncTasks finish on real threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 seconds, idling and then sleeping 10 ms per round; if the condition
        // never holds, the final assert fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap compressed at quality 90; the byte count depends on width and
        // height.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
