/*
 * Each start of the service runs on its worker thread: it fetches a token from InstanceID for this
 * package with the "GCM" scope, hands it to HTTPFunction.SendToken and commits a boolean. The flag
 * is true only when both calls returned without throwing.
 */
package com.soltera.bakernote.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.soltera.bakernote.Global;
import com.soltera.bakernote.http.HTTPFunction;

/**
 * Gets this install's push token and sends it to the app's server (user.php, reg_token);
 * PREF_SENT_TOKEN_TO_SERVER records whether that was done.
 */
public class RegistrationIntentService extends IntentService {
	private static final String TAG = RegistrationIntentService.class.getSimpleName();

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences pref = getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
		try {
			String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
			HTTPFunction.SendToken(this, token, null);
			pref.edit().putBoolean(Global.PREF_SENT_TOKEN_TO_SERVER, true).commit();
		} catch (Exception e) {
			Log.e(TAG, "token registration failed", e);
			// Any exception from either call clears the flag, so a failure after an earlier
			// success leaves it false rather than stale.
			pref.edit().putBoolean(Global.PREF_SENT_TOKEN_TO_SERVER, false).commit();
		}
	}
}
