package com.soltera.bakernote;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

/**
 * An AsyncTask whose background work runs on a Drive client connected for that one call:
 * doInBackground connects it, runs doInBackgroundConnected and disconnects it again.
 */
public abstract class ApiClientAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final GoogleApiClient googleApiClient;

	public ApiClientAsyncTask(Context context) {
		googleApiClient = new GoogleApiClient.Builder(context)
			.addApi(Drive.API)
			.addScope(Drive.SCOPE_FILE)
			.build();
	}

	@Override
	protected final Result doInBackground(Params... params) {
		ConnectionResult result = googleApiClient.blockingConnect();
		if (result.getErrorCode() != ConnectionResult.SUCCESS) {
			return null;
		}
		try {
			return doInBackgroundConnected(params);
		} finally {
			googleApiClient.disconnect();
		}
	}

	protected abstract Result doInBackgroundConnected(Params... params);

	protected GoogleApiClient getGoogleApiClient() {
		return googleApiClient;
	}
}
