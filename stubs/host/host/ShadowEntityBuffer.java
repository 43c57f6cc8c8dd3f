/*
 * Part of the stand-in for the Google Play Services host, which is not on these machines: the
 * DataEventBuffers that DataLayer makes mark child rows (the assets) by the column asset_key, so
 * that an item without assets has none and freezes on the desktop JVM. Named in
 * robolectric.properties.
 */
package host;

import com.google.android.gms.common.data.EntityBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EntityBuffer.class)
public class ShadowEntityBuffer {

    @Implementation
    protected String getChildDataMarkerColumn() {
        return DataLayer.ASSET_KEY;
    }
}
