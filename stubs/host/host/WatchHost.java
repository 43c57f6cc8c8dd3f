/*
 * Part of the stand-in for Wear OS, the watch that hosts the face, under Robolectric: it starts a
 * watch face service as Android does, takes its engine from onCreateEngine() and gives it a screen,
 * window insets (round, or with a chin), its ambient properties and visibility; it keeps the battery
 * level as the sticky battery broadcast and hands messages from the phone to a listener service,
 * off the main thread as on a device.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WatchHost {
    public final CanvasWatchFaceService service;
    public final CanvasWatchFaceService.Engine engine;
    public final BitmapScreen screen;

    public WatchHost(Class<? extends CanvasWatchFaceService> face, BitmapScreen screen, int chin,
            boolean lowBitAmbient, boolean burnInProtection) {
        this.screen = screen;
        service = Robolectric.setupService(face);
        engine = service.onCreateEngine();
        engine.onCreate(screen);
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, chin)).setRound(chin == 0).build());
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        properties.putBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, burnInProtection);
        engine.onPropertiesChanged(properties);
    }

    /** A level of null sends the broadcast without its extras. */
    public static void setBattery(Integer level, Integer scale) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        if (level != null) {
            battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
            battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
        }
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** Runs what is due on the main looper: frames, timers, results and listeners. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sendMessage(Class<? extends WearableListenerService> listenerService,
            final String path, final DataMap data) throws InterruptedException {
        final WearableListenerService listener = Robolectric.setupService(listenerService);
        final MessageEvent message = new MessageEvent() {
            @Override
            public int getRequestId() {
                return 0;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data.toByteArray();
            }

            @Override
            public String getSourceNodeId() {
                return "phone";
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onMessageReceived(message);
            }
        });
        thread.start();
        while (thread.isAlive()) {
            idle();
            thread.join(10);
        }
        idle();
    }
}
