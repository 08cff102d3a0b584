// Stand-in for Simple Facebook's SimpleFacebook: a plain sign-in. The account is set by the system
// properties simplefb.id, simplefb.name and simplefb.picture (a URL; file: URLs work); login
// fails when simplefb.id is not set. Like a kept session, that account stays signed in across
// starts. Callbacks are delivered on the main looper.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class SimpleFacebook {
    private static final String TAG = "SimpleFacebook";
    private static final SimpleFacebook INSTANCE = new SimpleFacebook();
    private static final AtomicInteger postCounter = new AtomicInteger();
    private static volatile SimpleFacebookConfiguration configuration;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SimpleFacebook() {}

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
        SimpleFacebook.configuration = configuration;
    }

    public static SimpleFacebook getInstance(Activity activity) { return INSTANCE; }

    /** Sign-in opens no other activity here, so there is no result to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void login(final OnLoginListener listener) {
        final SimpleFacebookConfiguration config = configuration;
        final Profile signingIn = account();
        mainHandler.post(() -> {
            if (config == null || config.appId == null || config.appId.isEmpty()) {
                listener.onFail("SimpleFacebook has no configuration with an app id");
            } else if (signingIn == null) {
                listener.onFail("no Facebook account is set (system property simplefb.id)");
            } else {
                listener.onLogin(UUID.randomUUID().toString(), new ArrayList<>(config.permissions), new ArrayList<>());
            }
        });
    }

    /** Answers with the requested properties of the signed-in account; nothing when signed out. */
    public void getProfile(Profile.Properties properties, final OnProfileListener listener) {
        final Profile signedIn = account();
        if (signedIn == null) {
            Log.w(TAG, "getProfile: nobody is signed in");
            return;
        }
        final Profile profile = new Profile(
                properties.contains(Profile.Properties.ID) ? signedIn.getId() : null,
                properties.contains(Profile.Properties.NAME) ? signedIn.getName() : null,
                properties.contains(Profile.Properties.PICTURE) ? signedIn.getPicture() : null);
        mainHandler.post(() -> listener.onComplete(profile));
    }

    /** Answers with a new post id, "<account id>_<n>"; nothing when signed out. */
    public void publish(Feed feed, boolean withDialog, final OnPublishListener listener) {
        final Profile signedIn = account();
        if (signedIn == null) {
            Log.w(TAG, "publish: nobody is signed in");
            return;
        }
        final String postId = signedIn.getId() + "_" + postCounter.incrementAndGet();
        Log.i(TAG, "published " + feed + " as " + postId);
        mainHandler.post(() -> listener.onComplete(postId));
    }

    /** The account from the settings, or null when simplefb.id is not set. */
    private static Profile account() {
        String id = System.getProperty("simplefb.id");
        return id == null || id.isEmpty() ? null
                : new Profile(id, System.getProperty("simplefb.name"), System.getProperty("simplefb.picture"));
    }
}
