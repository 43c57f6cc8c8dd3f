/*
 * Part of the stand-in for the Google Play Services host, which is not on these machines: under
 * Robolectric, Wearable.DataApi and Wearable.NodeApi are DataLayer. Named in robolectric.properties.
 */
package host;

import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(Wearable.class)
public class ShadowWearable {

    @Implementation
    protected static void __staticInitializer__() {
        Shadow.directInitialize(Wearable.class);
        ReflectionHelpers.setStaticField(Wearable.class, "DataApi", DataLayer.INSTANCE);
        ReflectionHelpers.setStaticField(Wearable.class, "NodeApi", DataLayer.INSTANCE);
    }
}
