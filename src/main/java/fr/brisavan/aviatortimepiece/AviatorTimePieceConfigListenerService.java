/*
 * Receives watch-face settings sent as a message on the "/aviatortimepiece/config" path, decodes
 * them into a DataMap, and pushes each recognised key straight into static state or update methods
 * of AviatorTimePieceService so the running face changes at once. After that it connects a
 * GoogleApiClient and hands the same map to AviatorTimePieceUtil.overwriteKeysInConfigDataMap so
 * the values are also stored. The client is built lazily on the first message, reused for later
 * ones and disconnected in onDestroy; the connection callbacks only log.
 */
package fr.brisavan.aviatortimepiece;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class AviatorTimePieceConfigListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        private static final String TAG = "ATpConfigListenerServ";

        /**
         * Created on the first config message and kept for later messages, so repeat messages skip
         * the builder and, if still connected, the connect step.
         */
        private GoogleApiClient mGoogleApiClient;

        Resources resources;

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            if (messageEvent.getPath().equals("/aviatortimepiece/config")) {
                byte[] rawData    = messageEvent.getData();
                DataMap dataMap   = DataMap.fromByteArray(rawData);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onMessageReceived, Received watch face config message: " + dataMap);
                }

                // Shows the whole received map as debug text; a "msg" key later in the loop
                // replaces it.
                AviatorTimePieceService.debugMsg = "**"+dataMap.toString()+"**";
                resources = this.getResources();

                // apply settings
                for (String key : dataMap.keySet()) {
                    if (!dataMap.containsKey(key)) {
                        continue;
                    }

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + key);
                    }

                    // Key names come from string resources, so the phone side must send the same
                    // strings; a key that matches none of the branches is ignored.
                    if (key.equals(resources.getString(R.string.setting_bps_key))) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Apply new FPS setting on watchface");
                        }
                        // The frame-rate value is read as an int, so the sender must store it with
                        // putInt under this key.
                        AviatorTimePieceService.updateFPS(dataMap.getInt(resources.getString(R.string.setting_bps_key)));
                    } else if (key.equals("msg")) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Apply new debug message on watchface");
                        }
                        AviatorTimePieceService.debugMsg = "--" + dataMap.getString(key) + "--";
                    }
                    else if (key.equals(resources.getString(R.string.setting_color_touch_key))) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Apply new color touch setting on watchface");
                        }
                        // Stored as a string for the service to pick up; nothing here parses or
                        // checks the colour value.
                        AviatorTimePieceService.newColorTouch = dataMap.getString(key);
                    }
                    else if (key.equals(resources.getString(R.string.setting_force_flat_key))) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Apply new forceflat setting");
                        }
                        // Read with getBoolean, so the value must have been put as a boolean.
                        AviatorTimePieceService.updateForceAmbient(dataMap.getBoolean(key));
                    }
                }



                if (mGoogleApiClient == null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(AviatorTimePieceConfigListenerService.this)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(Wearable.API)
                            .build();
                }
                if (!mGoogleApiClient.isConnected()) {
                    // Blocks the calling thread for up to 30 seconds, which is acceptable because
                    // WearableListenerService delivers messages off the main thread.
                    ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                    if (!connectionResult.isSuccess()) {
                        Log.e(TAG, "Failed to connect to GoogleApiClient.");
                        // The settings were already applied to the running face above, so on
                        // failure they take effect now but are not stored.
                        return;
                    }
                }

                // Overwrite local settings
                AviatorTimePieceUtil.overwriteKeysInConfigDataMap(
                            mGoogleApiClient, dataMap);

            }
        }

        @Override
        public void onDestroy() {
            // Disconnects only a client that was built and is connected; a service that never got
            // a config message has a null client.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            super.onDestroy();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + connectionHint);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + cause);
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + result);
            }
        }

}
