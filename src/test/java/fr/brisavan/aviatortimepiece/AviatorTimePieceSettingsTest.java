/*
 * The settings tests cover the three ways a configuration reaches the face: a message to
 * AviatorTimePieceConfigListenerService, a config stored before the face starts, and a change in
 * the data layer while the face runs. The tests read back what is stored through
 * AviatorTimePieceUtil with a client built on the test application, and check what is in force
 * through the pixels of the frames drawn.
 */
package fr.brisavan.aviatortimepiece;

import static fr.brisavan.aviatortimepiece.FaceTestSupport.color;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.colorAt;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.colorNear;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.countColor;
import static fr.brisavan.aviatortimepiece.FaceTestSupport.setTime;
import static host.WatchHost.idle;
import static host.WatchHost.sendMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AviatorTimePieceSettingsTest {
    /**
     * The interactive background; with force flat on, the corner shows R.color.background instead.
     */
    private static final int BACKGROUND = 0xFF1E2A32;

    /**
     * A new instance per test, so each test gets a fresh screen.
     */
    private final FaceTestSupport face = new FaceTestSupport();
    private GoogleApiClient client;

    @Before
    public void setUp() {
        // 12.37 s is chosen so that 4 FPS visibly rounds the second hand down to 12.25 s.
        setTime(7, 10, 10, 12, 370);
        client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private DataMap storedConfig() {
        // The one-element array lets the lambda hand back the map; it stays null if the callback
        // has not run by the end of idle.
        final DataMap[] stored = new DataMap[1];
        AviatorTimePieceUtil.fetchConfigDataMap(client, config -> stored[0] = config);
        idle();
        return stored[0];
    }

    private static DataMap touchColor(String color) {
        DataMap config = new DataMap();
        config.putString(key(R.string.setting_color_touch_key), color);
        return config;
    }

    @Test
    public void settingsMessageIsAppliedThenStoredOverTheStoredConfig() throws Exception {
        face.start(0, false, false);
        DataMap stored = new DataMap();
        stored.putString("other", "kept");
        // Stored first, so the merge can show that a key the message does not name survives.
        AviatorTimePieceUtil.putConfigDataItem(client, stored);
        // debugMsg is static and keeps its value between tests, so it is reset before the check.
        AviatorTimePieceService.debugMsg = "";
        DataMap settings = touchColor("#00FF00");
        settings.putInt(key(R.string.setting_bps_key), 4);
        settings.putBoolean(key(R.string.setting_force_flat_key), true);
        settings.putString("msg", "hello");

        sendMessage(AviatorTimePieceConfigListenerService.class, "/elsewhere", settings);
        assertEquals("", AviatorTimePieceService.debugMsg);
        // A message on another path is neither applied nor stored: only the one stored key is
        // there.
        assertEquals(1, storedConfig().size());

        sendMessage(AviatorTimePieceConfigListenerService.class, "/aviatortimepiece/config", settings);
        assertEquals("--hello--", AviatorTimePieceService.debugMsg);
        Bitmap frame = face.frame();
        // Force flat is on, so the corner has the ambient background.
        assertTrue(colorNear(frame, 3, 3, color(R.color.background)));
        // 12.37 s at 4 FPS is 12.25 s, and the tip of the second hand has the touch colour.
        assertTrue(colorAt(frame, 140, 73.5f, Color.GREEN));
        assertFalse(colorAt(frame, 140, 72, Color.GREEN));

        stored = storedConfig();
        // The one key stored before plus the four keys from the message.
        assertEquals(5, stored.size());
        assertEquals("kept", stored.getString("other"));
        assertEquals(4, stored.getInt(key(R.string.setting_bps_key)));
        assertEquals("#00FF00", stored.getString(key(R.string.setting_color_touch_key)));
        assertTrue(stored.getBoolean(key(R.string.setting_force_flat_key)));
        assertEquals("hello", stored.getString("msg"));
    }

    @Test
    public void storedConfigIsInForceOnceTheFaceConnects() {
        DataMap stored = new DataMap();
        stored.putBoolean(key(R.string.setting_force_flat_key), true);
        AviatorTimePieceUtil.putConfigDataItem(client, stored);
        face.start(0, false, false);
        // Right after start the stored setting is not yet in force; it shows once the face is
        // visible.
        assertTrue(colorNear(face.frame(), 3, 3, BACKGROUND));

        face.visible();
        assertTrue(colorNear(face.frame(), 3, 3, color(R.color.background)));
    }

    @Test
    public void withNothingStoredTheFaceKeepsItsDefaultsAndStoresAnEmptyConfig() {
        face.start(0, false, false).visible();
        assertTrue(colorNear(face.frame(), 3, 3, BACKGROUND));
        // With nothing stored the fetch still gives a map, an empty one, not null.
        assertEquals(0, storedConfig().size());
    }

    @Test
    public void configChangedInTheDataLayerIsAppliedWhileVisibleOnly() {
        face.start(0, false, false).visible();
        PutDataMapRequest elsewhere = PutDataMapRequest.create("/elsewhere");
        elsewhere.getDataMap().putAll(touchColor("#00FF00"));
        Wearable.DataApi.putDataItem(client, elsewhere.asPutDataRequest());
        idle();
        // An item stored at another path leaves the face unchanged.
        assertEquals(0, countColor(face.frame(), Color.GREEN));

        AviatorTimePieceUtil.putConfigDataItem(client, touchColor("#00FF00"));
        idle();
        assertTrue(countColor(face.frame(), Color.GREEN) > 100);

        face.engine.onVisibilityChanged(false);
        AviatorTimePieceUtil.putConfigDataItem(client, touchColor("#0000FF"));
        idle();
        // While the face is invisible a stored change is not applied, so no blue is drawn.
        assertEquals(0, countColor(face.frame(), Color.BLUE));
    }
}
