/*
 * Each test starts the face through FaceTestSupport on a 320 px screen, sets the clock with
 * setTime and reads pixels of the posted frames, most of them by radius and angle from the centre.
 * Hand positions, colours and the number of distinct colours show the drawing mode, and
 * screen.frames counts redraws to check their pacing. Settings are changed by writing the
 * service's static fields or calling its static update methods directly, without the config
 * listener.
 */
package fr.brisavan.aviatortimepiece;

import static fr.brisavan.aviatortimepiece.FaceTestSupport.color;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.colorAt;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.colorNear;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.countColor;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.setTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static host.WatchHost.idle;
import static host.WatchHost.setBattery;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AviatorTimePieceServiceTest {
    // Wednesday 7 January 1970, 10:10:40 UTC: hour hand at 305 degrees, minute at 64, second at 240.
    private static final float HOUR = 305, MINUTE = 64, SECOND = 240;

    private FaceTestSupport face;

    @Before
    public void setUp() {
        // The clock only moves forward: each test starts on this day and goes on from there.
        setTime(7, 10, 10, 40, 0);
        // JUnit makes a new test instance per test, so each test gets its own screen and frame
        // count.
        face = new FaceTestSupport();
    }

    /**
     * Lume at radius 110 on the minute angle but not on the hour angle shows that the hour hand is
     * the shorter one, so the two hands cannot be mistaken for each other.
     */
    private static boolean handsAt(Bitmap frame, float hour, float minute) {
        int lume = color(R.color.phosphorescent);
        return colorAt(frame, 40, hour, lume) && colorAt(frame, 110, minute, lume)
                && !colorAt(frame, 110, hour, lume);
    }

    /**
     * The default touch colour comes from a string resource; Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse.
     */
    private static int touchColor() {
        return Color.parseColor(RuntimeEnvironment.getApplication().getString(R.string.setting_color_touch_value_default));
    }

    /**
     * A 20 px high strip from y 210 across the date window, copied into its own bitmap so that
     * later frames drawn into the screen bitmap leave it unchanged.
     */
    private static Bitmap region(Bitmap frame, int left, int right) {
        return Bitmap.createBitmap(frame, left, 210, right - left, 20);
    }

    @Test
    public void interactiveFrameShowsTheTimeAndTheDate() {
        Bitmap frame = face.start(0, false, false).visible().frame();
        assertTrue(handsAt(frame, HOUR, MINUTE));
        assertTrue(colorAt(frame, 80, SECOND, color(R.color.hand_second)));
        // The interactive background at the corner; ambient and force-flat frames use
        // R.color.background there instead.
        assertTrue(colorNear(frame, 3, 3, 0xFF1E2A32));
        // The pin is a whole circle of 3 px around the centre, out to x 157 on its left.
        assertTrue(colorNear(frame, 156, 160, color(R.color.hand_pin)));
        // The window holds the weekday (left part) and the day of the month (right part).
        Bitmap weekday = region(frame, 124, 170), day = region(frame, 172, 196);

        // 7 January 1970 is a Wednesday: day 14 is a Wednesday again with another date, so only
        // the day part changes, while day 15 is a Thursday and the weekday part changes too.
        setTime(14, 10, 10, 40, 0);
        frame = face.frame();
        assertTrue(weekday.sameAs(region(frame, 124, 170)));
        assertFalse(day.sameAs(region(frame, 172, 196)));

        setTime(15, 10, 10, 40, 0);
        frame = face.frame();
        assertFalse(weekday.sameAs(region(frame, 124, 170)));
    }

    @Test
    public void ambientFrameHasNoSecondHandAndAmbientPaints() {
        face.start(0, false, false).visible();
        face.engine.onAmbientModeChanged(true);
        Bitmap frame = face.frame();
        // Neither the interactive nor the ambient second-hand colour lies on the second angle:
        // ambient mode leaves out the second hand.
        assertFalse(colorAt(frame, 80, SECOND, color(R.color.hand_second)));
        assertFalse(colorAt(frame, 80, SECOND, color(R.color.hand_second_ambient)));
        assertFalse(colorAt(frame, 40, HOUR, color(R.color.phosphorescent)));
        assertTrue(colorAt(frame, 40, HOUR, color(R.color.hand_hour_fill_ambient)));
        assertTrue(colorNear(frame, 3, 3, color(R.color.background)));
        assertTrue(colorNear(frame, 160, 160, color(R.color.hand_pin_ambient)));
        // More than 40 colours means edges are still anti-aliased in plain ambient mode, unlike
        // the low-bit test below.
        assertTrue(distinctColors(frame) > 40);
        // (60, 244) lies inside the peek card rectangle set below, which covers y 240 to 320.
        assertFalse(colorNear(frame, 60, 244, color(R.color.peekcard_background_1)));

        face.engine.onPeekCardPositionUpdate(new Rect(0, 240, 320, 320));
        assertTrue(colorNear(face.frame(), 60, 244, color(R.color.peekcard_background_1)));
    }

    /**
     * Counts the different ARGB values among all 320 × 320 = 102400 pixels.
     */
    private static int distinctColors(Bitmap frame) {
        Set<Integer> colors = new HashSet<>();
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                colors.add(frame.getPixel(x, y));
            }
        }
        return colors.size();
    }

    @Test
    public void lowBitAmbientDrawsWithoutAntiAliasingAndBurnInWithoutPin() {
        face.start(0, true, true).visible();
        assertTrue(distinctColors(face.frame()) > 40);
        face.engine.onAmbientModeChanged(true);
        Bitmap frame = face.frame();
        // Fewer than 20 colours in low-bit ambient means shapes are drawn without anti-aliasing;
        // with burn-in protection the pin is missing from the centre.
        assertTrue(distinctColors(frame) < 20);
        assertFalse(colorNear(frame, 160, 160, color(R.color.hand_pin_ambient)));

        face.engine.onAmbientModeChanged(false);
        // Anti-aliasing comes back when the face leaves ambient mode.
        assertTrue(distinctColors(face.frame()) > 40);
    }

    @Test
    public void redrawsAtFpsWhileVisibleAndInteractiveOnly() {
        face.start(0, false, false).visible();
        AviatorTimePieceService.updateFPS(4);
        idle();
        // The queued tick keeps the old 1 s delay; then one frame every 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int frames = face.screen.frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second at 4 FPS is four redraws 250 ms apart.
        assertEquals(frames + 4, face.screen.frames);

        face.engine.onAmbientModeChanged(true);
        idle();
        frames = face.screen.frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // In ambient mode no timed redraws happen; only a time tick draws, exactly one frame.
        assertEquals(frames, face.screen.frames);
        face.engine.onTimeTick();
        idle();
        assertEquals(frames + 1, face.screen.frames);

        face.engine.onAmbientModeChanged(false);
        face.engine.onVisibilityChanged(false);
        idle();
        frames = face.screen.frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // While invisible no timed redraws happen even in interactive mode.
        assertEquals(frames, face.screen.frames);
    }

    @Test
    public void timeZoneBroadcastMovesTheHands() {
        face.start(0, false, false).visible();
        // The default zone must change before the broadcast, because the hands move only when the
        // face handles it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        // 19:10 in Tokyo.
        assertTrue(handsAt(face.frame(), HOUR - 90, MINUTE));
    }

    @Test
    public void chinShortensTheSecondHandAtSixOnly() {
        // At 30 s the second hand points down at six, into the 30 px chin.
        setTime(8, 10, 10, 30, 0);
        face.start(30, false, false).visible();
        // The tip of the second hand has the touch colour.
        Bitmap frame = face.frame();
        assertTrue(colorAt(frame, 118, 180, touchColor()));
        // The tip ends between radius 118 and 130 at six; at twelve (10:10:00) it reaches 130.
        assertFalse(colorAt(frame, 130, 180, touchColor()));

        setTime(9, 10, 10, 0, 0);
        assertTrue(colorAt(face.frame(), 130, 0, touchColor()));
    }

    @Test
    public void fpsRoundsTheSecondsToItsSteps() {
        // At the default pace the hand rests on whole seconds, 12 × 6 = 72 degrees; at 4 FPS 12.37
        // s rounds down to 12.25 s, 12.25 × 6 = 73.5 degrees.
        setTime(8, 10, 10, 12, 370);
        face.start(0, false, false).visible();
        assertTrue(colorAt(face.frame(), 140, 72, touchColor()));
        AviatorTimePieceService.updateFPS(4);
        Bitmap frame = face.frame();
        assertTrue(colorAt(frame, 140, 73.5f, touchColor()));
        assertFalse(colorAt(frame, 140, 72, touchColor()));
    }

    @Test
    public void touchColorRecoloursTheInnerDialAndAnInvalidOneIsIgnored() {
        face.start(0, false, false).visible();
        assertTrue(countColor(face.frame(), touchColor()) > 100);

        // The static field is read on the next draw: not one pixel keeps the old colour.
        AviatorTimePieceService.newColorTouch = "#00FF00";
        assertEquals(0, countColor(face.frame(), touchColor()));
        // face.screen.bitmap is the frame just drawn by the call above.
        assertTrue(countColor(face.screen.bitmap, Color.GREEN) > 100);

        // A string that cannot be parsed leaves green in use, and no exception reaches the test.
        AviatorTimePieceService.newColorTouch = "not a colour";
        assertTrue(countColor(face.frame(), Color.GREEN) > 100);
    }

    @Test
    public void forceFlatDrawsFlatBackgroundAndAmbientPaintsWhileInteractive() {
        face.start(0, false, false).visible();
        // Unlike real ambient mode, the second hand is still drawn, in its ambient colour.
        AviatorTimePieceService.updateForceAmbient(true);
        Bitmap frame = face.frame();
        assertTrue(colorNear(frame, 3, 3, color(R.color.background)));
        assertTrue(colorAt(frame, 40, HOUR, color(R.color.hand_hour_fill_ambient)));
        assertTrue(colorAt(frame, 80, SECOND, color(R.color.hand_second_ambient)));

        AviatorTimePieceService.updateForceAmbient(false);
        frame = face.frame();
        assertTrue(colorNear(frame, 3, 3, 0xFF1E2A32));
        assertTrue(colorAt(frame, 80, SECOND, color(R.color.hand_second)));
    }

    @Test
    public void batteryHandFollowsTheStickyBatteryLevel() {
        face.start(0, false, false).visible();
        // FaceTestSupport.start sets the battery to 3 of 4, which is 75.
        assertEquals(75, face.service.getBatteryLevel());
        // The battery hand turns about (100, 160): level 75 at 120 degrees, level 0 at 30
        // degrees, counted from straight down.
        int hand = color(R.color.hand_battery);
        Bitmap frame = face.frame();
        // Both points lie about 20 px from the pivot: (17, −10) from it is the 120 degree
        // direction, (10, 17) the 30 degree one.
        assertTrue(colorNear(frame, 117, 150, hand));
        assertFalse(colorNear(frame, 110, 177, hand));

        setBattery(0, 100);
        frame = face.frame();
        assertTrue(colorNear(frame, 110, 177, hand));
        assertFalse(colorNear(frame, 117, 150, hand));

        setBattery(null, null);
        // With no battery level and scale at all, the face reports 0.
        assertEquals(0, face.service.getBatteryLevel());
    }

    @Test
    public void muteRedrawsOnlyOnAChange() {
        // The face is not made visible here: a filter change redraws even so.
        face.start(0, false, false).frame();
        int frames = face.screen.frames;
        face.engine.onInterruptionFilterChanged(AviatorTimePieceService.INTERRUPTION_FILTER_NONE);
        idle();
        assertEquals(frames + 1, face.screen.frames);
        // The same filter again draws nothing; 1, a different value, draws once more.
        face.engine.onInterruptionFilterChanged(AviatorTimePieceService.INTERRUPTION_FILTER_NONE);
        idle();
        assertEquals(frames + 1, face.screen.frames);
        face.engine.onInterruptionFilterChanged(1);
        idle();
        assertEquals(frames + 2, face.screen.frames);
    }

    @Test
    public void debugLoggingDrawsOverlaysAndLogsDrawTimes() {
        // Logging must be enabled for this tag before the face starts, for the overlays and the
        // draw time lines to appear.
        ShadowLog.setLoggable("ATpWearableService", Log.DEBUG);
        AviatorTimePieceService.debugMsg = "--hello--";
        Bitmap frame = face.start(0, false, false).visible().frame();
        // The outline of the chin, forced to 30 px, is a thin red line.
        int chinLine = frame.getPixel(10, 290);
        // Red clearly ahead of green marks the red outline of the chin.
        assertTrue(Color.red(chinLine) > 2 * Color.green(chinLine) + 40);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATpPerf")) {
            // Any line from the hands layer is enough.
            logged |= item.msg.startsWith("handslayer: ");
        }
        assertTrue(logged);
    }
}
