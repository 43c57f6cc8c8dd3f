/*
 * Each run option is read from a JVM system property with a fallback value, and the run is driven
 * by hand: the engine gets each callback in turn, and the Robolectric main looper is moved forward
 * between steps so that posted and timed redraws run. A BitmapScreen subclass saves each frame as
 * it is posted, so the frame count and the file names stay in step. The settings travel the same
 * route as from the phone: a message to the config listener service, which is then read back from
 * the data layer through AviatorTimePieceUtil and printed.
 */
package fr.brisavan.aviatortimepiece;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.BitmapScreen;
import host.WatchHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

/**
 * Does the watch's part for the face, as the README's start command: starts it at the current
 * time on the screen and with the battery given on the command line, lets it tick, sends it the
 * settings message given there, goes through ambient mode with a time tick and a peek card, and
 * writes every frame it draws to target/frames. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AviatorTimePieceExample {

    /**
     * Options are passed as -Dname=value; when a property is absent the given default is used, and
     * a value that is not a number makes the parseInt calls below throw NumberFormatException.
     */
    private static String option(String name, String otherwise) {
        return System.getProperty(name, otherwise);
    }

    @Test
    public void run() throws Exception {
        // Old frames are deleted first, so the folder holds only this run's frames; listFiles
        // gives null if the folder still does not exist after mkdirs.
        final File folder = new File("target/frames");
        folder.mkdirs();
        for (File old : folder.listFiles()) {
            old.delete();
        }
        // The one size is used for both width and height, and below for the peek card rectangle.
        int size = Integer.parseInt(option("size", "320"));
        BitmapScreen screen = new BitmapScreen(size, size) {
            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // super runs first because it increments frames, so the first posted frame is
                // named frame-001.png; %03d pads to three digits, and past 999 the names grow to
                // four.
                super.unlockCanvasAndPost(canvas);
                File frame = new File(folder, String.format("frame-%03d.png", this.frames));
                try (FileOutputStream out = new FileOutputStream(frame)) {
                    // PNG is lossless, so the quality value 100 has no effect here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    // unlockCanvasAndPost cannot declare IOException, so a failed write is
                    // rethrown unchecked and ends the run.
                    throw new IllegalStateException(e);
                }
            }
        };

        // The face shows the real time of the run instead of Robolectric's own clock.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Level and scale, here 75 out of 100; FaceTestSupport uses 3 of 4 for the same 75.
        WatchHost.setBattery(Integer.parseInt(option("battery", "75")), 100);
        WatchHost watch = new WatchHost(AviatorTimePieceService.class, screen, Integer.parseInt(option("chin", "0")),
                Boolean.parseBoolean(option("lowBit", "false")), Boolean.parseBoolean(option("burnIn", "false")));
        // The face is made visible before the looper is idled, since the service test shows timed
        // redraws happen only while visible and interactive.
        watch.engine.onVisibilityChanged(true);
        // Three seconds of the main looper's clock pass, running each redraw that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        DataMap settings = new DataMap();
        settings.putInt(RuntimeEnvironment.getApplication().getString(R.string.setting_bps_key),
                Integer.parseInt(option("bps", "4")));
        settings.putString(RuntimeEnvironment.getApplication().getString(R.string.setting_color_touch_key),
                option("color", "#00C0FF"));
        settings.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.setting_force_flat_key),
                Boolean.parseBoolean(option("flat", "false")));
        // The settings test shows that msg "hello" is shown as "--hello--".
        settings.putString("msg", option("msg", "hello"));
        // Only this path is applied; the settings test shows a message on another path is ignored.
        WatchHost.sendMessage(AviatorTimePieceConfigListenerService.class, "/aviatortimepiece/config", settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        watch.engine.onAmbientModeChanged(true);
        WatchHost.idle();
        watch.engine.onTimeTick();
        WatchHost.idle();
        // For a 320 px screen this card covers the bottom quarter, from y 240 to 320.
        watch.engine.onPeekCardPositionUpdate(new Rect(0, size * 3 / 4, size, size));
        WatchHost.idle();
        // An empty Rect removes the card before ambient mode ends.
        watch.engine.onPeekCardPositionUpdate(new Rect());
        watch.engine.onAmbientModeChanged(false);
        WatchHost.idle();

        // This client reads the data item that the listener service stored when it handled the
        // message above.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        AviatorTimePieceUtil.fetchConfigDataMap(client, new AviatorTimePieceUtil.FetchConfigDataMapCallback() {
            @Override
            public void onConfigDataMapFetched(DataMap config) {
                System.out.println("Settings in force: " + config);
            }
        });
        // Lets the fetch callback run before the frame count is printed.
        WatchHost.idle();
        // frames counts every posted frame, so it equals the number of files written.
        System.out.println(screen.frames + " frames written to " + folder.getAbsolutePath());
    }
}
