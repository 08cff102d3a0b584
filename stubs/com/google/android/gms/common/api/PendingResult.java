// Stand-in for Google Play services' PendingResult: the stand-in's calls finish before it is
// handed out, so await() returns at once and callbacks are posted to the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) { this.result = result; }
    public R await() { return result; }

    /** Delivers on the main looper, whichever thread calls this. */
    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
