/*
 * Part of the stand-in for the Google Play Services host, which is not on these machines: under
 * Robolectric, GoogleApiClient.Builder.build() gives a client of DataLayer instead of one that
 * binds to Play Services. Named in robolectric.properties.
 */
package host;

import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {
    @RealObject
    private GoogleApiClient.Builder realBuilder;

    private final List<GoogleApiClient.ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        connectionCallbacks.add(listener);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new HostClient(connectionCallbacks);
    }
}
