// Part of the stand-in for Google Play services' wearable API (com.google.android.gms.wearable):
// the data layer, kept in this process. This process holds both ends of the pair (the phone half
// and the watch half of the app), so it has a local node and one connected peer node, and the
// listener services of this package serve both. Data items are stored by uri
// (wear://<local node id><path>); a put whose bytes differ from the stored item's (or a new item)
// is handed to the listener services as a changed DataEvent, an unchanged one is not. A message
// sent to a node of the pair is handed to the listener services as a MessageEvent.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

final class DataLayer implements DataApi, NodeApi, MessageApi {
    static final DataLayer INSTANCE = new DataLayer();

    /** Status codes of the wearable API for the two ways a call fails here. */
    static final int API_NOT_CONNECTED = 17;
    static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static final String EXTRA_TYPE = "com.google.android.gms.wearable.stand_in.TYPE";
    private static final String EXTRA_DATA = "com.google.android.gms.wearable.stand_in.DATA";
    private static final String EXTRA_REQUEST_ID =
            "com.google.android.gms.wearable.stand_in.REQUEST_ID";

    private final Map<Uri, byte[]> mItems = new HashMap<>();
    private final AtomicInteger mRequestIds = new AtomicInteger();
    private final PairNode mLocalNode;
    private final PairNode mPeerNode;

    private DataLayer() {
        Random random = new Random();
        mLocalNode = new PairNode(Integer.toHexString(random.nextInt()), "local");
        mPeerNode = new PairNode(Integer.toHexString(random.nextInt()), "paired device");
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!isConnected(client)) {
            return PendingResult.<DataItemResult>of(
                    new ItemResult(new Status(API_NOT_CONNECTED, "API_NOT_CONNECTED"), null));
        }
        Uri uri = new Uri.Builder().scheme("wear").authority(mLocalNode.getId())
                .path(request.getPath()).build();
        byte[] data = request.getData() == null ? new byte[0] : request.getData();
        boolean changed;
        synchronized (mItems) {
            changed = !Arrays.equals(mItems.put(uri, data), data);
        }
        StoredItem item = new StoredItem(uri, data);
        if (changed) {
            Intent event = new Intent(WearableListenerService.DATA_CHANGED_ACTION, uri);
            event.putExtra(EXTRA_TYPE, DataEvent.TYPE_CHANGED);
            event.putExtra(EXTRA_DATA, data);
            deliver(client.getContext(), event);
        }
        return PendingResult.<DataItemResult>of(new ItemResult(Status.RESULT_SUCCESS, item));
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = isConnected(client)
                ? Collections.<Node>singletonList(mPeerNode) : Collections.<Node>emptyList();
        final Status status = isConnected(client)
                ? Status.RESULT_SUCCESS : new Status(API_NOT_CONNECTED, "API_NOT_CONNECTED");
        return PendingResult.<GetConnectedNodesResult>of(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            String path, byte[] data) {
        if (!isConnected(client)) {
            return PendingResult.<SendMessageResult>of(
                    new MessageResult(new Status(API_NOT_CONNECTED, "API_NOT_CONNECTED"), -1));
        }
        if (!mPeerNode.getId().equals(nodeId) && !mLocalNode.getId().equals(nodeId)) {
            return PendingResult.<SendMessageResult>of(new MessageResult(
                    new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED"), -1));
        }
        int requestId = mRequestIds.incrementAndGet();
        Intent message = new Intent(WearableListenerService.MESSAGE_RECEIVED_ACTION,
                new Uri.Builder().scheme("wear").authority(mLocalNode.getId()).path(path).build());
        message.putExtra(EXTRA_DATA, data);
        message.putExtra(EXTRA_REQUEST_ID, requestId);
        deliver(client.getContext(), message);
        return PendingResult.<SendMessageResult>of(new MessageResult(Status.RESULT_SUCCESS, requestId));
    }

    private static boolean isConnected(GoogleApiClient client) {
        return client != null && client.isConnected() && client.hasApi(Wearable.API);
    }

    /** Starts each listener service of the package whose filter takes the event. */
    private static void deliver(Context context, Intent event) {
        event.setPackage(context.getPackageName());
        List<ResolveInfo> listeners = context.getPackageManager().queryIntentServices(event, 0);
        for (ResolveInfo listener : listeners) {
            Intent intent = new Intent(event);
            intent.setClassName(listener.serviceInfo.packageName, listener.serviceInfo.name);
            context.startService(intent);
        }
    }

    static DataEventBuffer dataEventsOf(Intent intent) {
        final int type = intent.getIntExtra(EXTRA_TYPE, DataEvent.TYPE_CHANGED);
        final DataItem item = new StoredItem(intent.getData(), intent.getByteArrayExtra(EXTRA_DATA));
        return new DataEventBuffer(Collections.<DataEvent>singletonList(new DataEvent() {
            @Override
            public int getType() {
                return type;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        }));
    }

    static MessageEvent messageEventOf(Intent intent) {
        final Uri uri = intent.getData();
        final byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
        final int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
        return new MessageEvent() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public String getPath() {
                return uri.getPath();
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return uri.getAuthority();
            }
        };
    }

    private static final class PairNode implements Node {
        private final String mId;
        private final String mDisplayName;

        PairNode(String id, String displayName) {
            mId = id;
            mDisplayName = displayName;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getDisplayName() {
            return mDisplayName;
        }
    }

    private static final class StoredItem implements DataItem {
        private final Uri mUri;
        private final byte[] mData;

        StoredItem(Uri uri, byte[] data) {
            mUri = uri;
            mData = data;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public byte[] getData() {
            return mData;
        }
    }

    private static final class ItemResult implements DataItemResult {
        private final Status mStatus;
        private final DataItem mItem;

        ItemResult(Status status, DataItem item) {
            mStatus = status;
            mItem = item;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public DataItem getDataItem() {
            return mItem;
        }
    }

    private static final class MessageResult implements SendMessageResult {
        private final Status mStatus;
        private final int mRequestId;

        MessageResult(Status status, int requestId) {
            mStatus = status;
            mRequestId = requestId;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public int getRequestId() {
            return mRequestId;
        }
    }
}
