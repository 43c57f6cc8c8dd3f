/*
 * Every test goes through these helpers to start the face, make it visible and force a frame, and
 * to set the shared clock. The hosted face draws into the one BitmapScreen bitmap, so each frame
 * overwrites the one before. The pixel helpers compare a pixel or its neighbours with a colour
 * using a tolerance per channel, and colorAt turns a radius and an angle into screen coordinates
 * first.
 */
package fr.brisavan.aviatortimepiece;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.robolectric.RuntimeEnvironment;

import host.BitmapScreen;
import host.WatchHost;

import java.util.Calendar;
import java.util.TimeZone;

/** Starts the face through the watch host on a 320 px screen, and reads what it draws. */
class FaceTestSupport {
    static final int SIZE = 320;

    AviatorTimePieceService service;
    CanvasWatchFaceService.Engine engine;
    final BitmapScreen screen = new BitmapScreen(SIZE, SIZE);

    /** Sets the clock, which only moves forward, to the given day of January 1970, UTC. */
    static void setTime(int day, int hour, int minute, int second, int millis) {
        // UTC makes the Calendar fields below UTC times, so hand angles are fixed; it also undoes
        // a zone set by an earlier test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar time = Calendar.getInstance();
        // clear drops every field of the current time, milliseconds included, so only the values
        // set below remain.
        time.clear();
        time.set(1970, Calendar.JANUARY, day, hour, minute, second);
        // Calendar.set takes whole seconds, so the milliseconds are added afterwards.
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis() + millis);
    }

    FaceTestSupport start(int chin, boolean lowBit, boolean burnIn) {
        // 3 of 4 gives the battery level 75 that the tests expect.
        WatchHost.setBattery(3, 4);
        WatchHost host = new WatchHost(AviatorTimePieceService.class, screen, chin, lowBit, burnIn);
        service = (AviatorTimePieceService) host.service;
        engine = host.engine;
        return this;
    }

    FaceTestSupport visible() {
        engine.onVisibilityChanged(true);
        WatchHost.idle();
        return this;
    }

    Bitmap frame() {
        // invalidate asks for a redraw and idle runs it, so a frame is drawn even when no timed
        // redraw is due.
        engine.invalidate();
        WatchHost.idle();
        // The same bitmap object comes back on each call, and the next frame overwrites it.
        return screen.bitmap;
    }

    static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    /** Whether a pixel near r units from the centre, at deg clockwise from 12, is near the colour. */
    static boolean colorAt(Bitmap bitmap, float r, float deg, int color) {
        // y subtracts the cosine because screen y grows downwards. Example: r 40 at 90 degrees
        // gives (200, 160), and at 0 degrees (160, 120).
        double rad = Math.toRadians(deg);
        return colorNear(bitmap, Math.round(SIZE / 2f + r * (float) Math.sin(rad)),
                Math.round(SIZE / 2f - r * (float) Math.cos(rad)), color);
    }

    static boolean colorNear(Bitmap bitmap, int x, int y, int color) {
        return colorNear(bitmap, x, y, color, 1);
    }

    /**
     * Checks the square of side 2 × around + 1, 3 × 3 px for around 1, and a match needs each
     * channel within 23. A square past the bitmap edge makes getPixel throw
     * IllegalArgumentException.
     */
    private static boolean colorNear(Bitmap bitmap, int x, int y, int color, int around) {
        for (int i = x - around; i <= x + around; i++) {
            for (int j = y - around; j <= y + around; j++) {
                int p = bitmap.getPixel(i, j);
                if (Math.abs(Color.red(p) - Color.red(color)) < 24 && Math.abs(Color.green(p) - Color.green(color)) < 24
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 24) {
                    return true;
                }
            }
        }
        return false;
    }

    static int countColor(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                // around 0 tests only the exact pixel, still with the same tolerance per channel.
                count += colorNear(bitmap, x, y, color, 0) ? 1 : 0;
            }
        }
        return count;
    }
}
