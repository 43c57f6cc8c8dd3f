/*
 * Part of the stand-in for the Google Play Services host, which is not on these machines: the
 * Wearable data layer of this watch alone. Data items are kept in memory by their wear:// uri;
 * after each put, every listener gets a DataEventBuffer with the change on the main looper, until
 * it is removed or its client disconnects. A new Robolectric application starts an empty host.
 */
package host;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DataLayer implements DataApi, NodeApi {
    static final DataLayer INSTANCE = new DataLayer();
    static final String ASSET_KEY = "asset_key";
    private static final String LOCAL_NODE_ID = "local";

    private final Map<String, byte[]> items = new HashMap<>();
    private final Map<DataListener, GoogleApiClient> listeners = new LinkedHashMap<>();
    private Application application;

    private DataLayer() {
    }

    /** The host is empty for each new application, that is for each test. */
    private void forNewApplicationStartEmpty() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            items.clear();
            listeners.clear();
        }
    }

    @Override
    public synchronized PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        final Node localNode = new Node() {
            @Override
            public String getId() {
                // The local node id is always "local" in this stub, while Play Services gives the
                // device's own node id.
                return LOCAL_NODE_ID;
            }

            @Override
            public String getDisplayName() {
                return "watch";
            }

            @Override
            public boolean isNearby() {
                return true;
            }
        };
        return PendingResults.immediatePendingResult((GetLocalNodeResult) new GetLocalNodeResult() {
            @Override
            public Node getNode() {
                return localNode;
            }

            @Override
            public Status getStatus() {
                // Status is always SUCCESS in this stub; with Play Services a call can return a
                // failure status.
                return new Status(CommonStatusCodes.SUCCESS);
            }
        });
    }

    @Override
    public synchronized PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        forNewApplicationStartEmpty();
        final Uri uri = request.getUri().buildUpon().authority(LOCAL_NODE_ID).build();
        final byte[] data = request.getData();
        items.put(uri.toString(), data);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (final DataListener listener : listeners.keySet()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isListening(listener)) {
                        listener.onDataChanged(changedEvent(uri, data));
                    }
                }
            });
        }
        return itemResult(uri, data);
    }

    @Override
    public synchronized PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        forNewApplicationStartEmpty();
        return itemResult(uri, items.get(uri.toString()));
    }

    @Override
    public synchronized PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        forNewApplicationStartEmpty();
        listeners.put(listener, client);
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }

    synchronized void removeListeners(GoogleApiClient client) {
        listeners.values().removeAll(Collections.singleton(client));
    }

    private synchronized boolean isListening(DataListener listener) {
        return listeners.containsKey(listener);
    }

    private static DataEventBuffer changedEvent(Uri uri, byte[] data) {
        ContentValues row = new ContentValues();
        row.put("event_type", DataEvent.TYPE_CHANGED);
        row.put("path", uri.toString());
        row.put("data", data);
        row.putNull(ASSET_KEY);
        return new DataEventBuffer(DataHolder.builder(new String[] {"event_type", "path", "data", ASSET_KEY})
                .withRow(row)
                .build(CommonStatusCodes.SUCCESS));
    }

    private static PendingResult<DataItemResult> itemResult(final Uri uri, final byte[] data) {
        final DataItem item = data == null ? null : new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public DataItem setData(byte[] newData) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Map<String, DataItemAsset> getAssets() {
                // Assets are dropped in this stub, so the map is always empty; a Play Services
                // data item returns the assets it was put with.
                return Collections.emptyMap();
            }

            @Override
            public DataItem freeze() {
                return this;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        };
        return PendingResults.immediatePendingResult((DataItemResult) new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SUCCESS);
            }
        });
    }

    // Not called by the project.

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // These calls throw in this stub, while Play Services carries them out, for example
        // returning the connected nodes or deleting items.
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, DataItemAsset asset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener, Uri uri, int filterType) {
        // A listener filtered by uri cannot be added in this stub; Play Services registers it.
        throw new UnsupportedOperationException();
    }
}
