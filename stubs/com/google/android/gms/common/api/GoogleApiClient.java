// Stand-in for Google Play services' GoogleApiClient: a connection to the local stand-in services.
// connect() reports onConnected(null) on the main looper; connecting cannot fail here, so
// OnConnectionFailedListeners are accepted and never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;
    /** Counts connects and disconnects, so a callback posted before a disconnect is dropped. */
    private volatile int generation;

    private GoogleApiClient(Builder builder) {
        apis = new ArrayList<>(builder.apis);
        callbacks = new ArrayList<>(builder.callbacks);
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        final int current = ++generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected && generation == current) {
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** Connects at once, on any thread, without calling the ConnectionCallbacks. */
    public ConnectionResult blockingConnect() {
        connected = true;
        generation++;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        connected = false;
        generation++;
    }

    public boolean hasConnectedApi(Api api) { return connected && apis.contains(api); }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {}
        public Builder addApi(Api api) { apis.add(api); return this; }

        /** Accepted; the local stand-ins need no authorisation. */
        public Builder addScope(Scope scope) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callback) { callbacks.add(callback); return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("addApi was not called");
            }
            return new GoogleApiClient(this);
        }
    }
}
