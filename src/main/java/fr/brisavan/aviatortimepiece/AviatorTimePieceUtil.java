/*
 * These static helpers keep the face's settings as one DataMap in a single Wearable data item at
 * PATH_WITH_FEATURE. A read takes two asynchronous steps: the local node is looked up first,
 * because its id is the uri authority, and only then is the data item fetched and decoded. An
 * overwrite is a read followed by a merge and a whole-item write, so the keys it does not name
 * keep their stored values. A plain put writes the given map as the whole item without reading
 * anything first.
 */
package fr.brisavan.aviatortimepiece;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Reads and writes the watch face settings stored as a DataMap in the data item at
 * PATH_WITH_FEATURE of this node.
 */
public final class AviatorTimePieceUtil {
    /**
     * The path of the config data item; the data layer fills in the node id as the uri authority.
     */
    public static final String PATH_WITH_FEATURE = "/aviatortimepiece/config";

    /**
     * Each fetchConfigDataMap call invokes this once, from the data item result callback.
     */
    public interface FetchConfigDataMapCallback {
        void onConfigDataMapFetched(DataMap config);
    }

    private AviatorTimePieceUtil() {
    }

    /**
     * Hands the stored config to the callback, or an empty DataMap where none is stored yet.
     */
    public static void fetchConfigDataMap(final GoogleApiClient client,
            final FetchConfigDataMapCallback callback) {
        Wearable.NodeApi.getLocalNode(client).setResultCallback(
                new ResultCallback<NodeApi.GetLocalNodeResult>() {
                    @Override
                    public void onResult(NodeApi.GetLocalNodeResult localNodeResult) {
                        Uri uri = new Uri.Builder()
                                .scheme(PutDataRequest.WEAR_URI_SCHEME)
                                .authority(localNodeResult.getNode().getId())
                                .path(PATH_WITH_FEATURE)
                                .build();
                        Wearable.DataApi.getDataItem(client, uri).setResultCallback(
                                new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(DataApi.DataItemResult dataItemResult) {
                                        // Starts empty, so a failed status or a missing item gives
                                        // the callback an empty map, never null.
                                        DataMap config = new DataMap();
                                        if (dataItemResult.getStatus().isSuccess() && dataItemResult.getDataItem() != null) {
                                            config = DataMapItem.fromDataItem(dataItemResult.getDataItem()).getDataMap();
                                        }
                                        callback.onConfigDataMapFetched(config);
                                    }
                                });
                    }
                });
    }

    /**
     * Puts the given keys over the stored config and stores the result; the other keys stay.
     */
    public static void overwriteKeysInConfigDataMap(final GoogleApiClient client,
            final DataMap configKeysToOverwrite) {
        fetchConfigDataMap(client, new FetchConfigDataMapCallback() {
            @Override
            public void onConfigDataMapFetched(DataMap currentConfig) {
                // A fresh map is built so that currentConfig is not changed; the new keys are
                // added second, so they win over the stored ones. Example: stored {other: kept,
                // bps: 1} overwritten with {bps: 4} gives {other: kept, bps: 4}.
                DataMap overwrittenConfig = new DataMap();
                overwrittenConfig.putAll(currentConfig);
                overwrittenConfig.putAll(configKeysToOverwrite);
                putConfigDataItem(client, overwrittenConfig);
            }
        });
    }

    /**
     * Stores the DataMap as the config data item, replacing the whole item.
     */
    public static void putConfigDataItem(GoogleApiClient client, DataMap newConfig) {
        // create gives a path with no node; the data layer stores the item under the local node.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PATH_WITH_FEATURE);
        putDataMapRequest.getDataMap().putAll(newConfig);
        // The returned pending result is not waited for, so a caller cannot tell from here when
        // the item is stored.
        Wearable.DataApi.putDataItem(client, putDataMapRequest.asPutDataRequest());
    }
}
