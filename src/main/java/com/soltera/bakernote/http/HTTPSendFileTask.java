/*
 * Uploads one local file with string form fields as a digest-authenticated multipart POST, then
 * broadcasts the server's reply text to this app's receivers. doInBackground runs off the main
 * thread, adds each field and then the file part named "file", and returns the reply body or null
 * on an I/O error. onPostExecute runs on the main thread, swaps a null or empty reply for a JSON
 * error string, and broadcasts only when a filter action was given.
 */
package com.soltera.bakernote.http;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HTTPSendFileTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = "[HTTPSendFileTask]";

    ArrayList< Pair<String, String> > mPostParams;
    String mURL;
    String mFilter;
    String mFilePath;
    String mFileType;
    Context mCtx;

    Object mUserData = null;

    public HTTPSendFileTask(Context ctx, String url, ArrayList< Pair<String, String> > postParams, String filePath, String fileType, String filter) {
        mFilePath       = filePath;
        mFileType       = fileType;
        mPostParams     = postParams;
        mFilter       = filter;
        mURL            = url;
        mCtx = ctx;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String resp = null;

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        //== Set form data part.
        for (Pair<String, String> pair : mPostParams) {
            // Fields go into the body in list order, ahead of the file part.
            bodyBuilder.addFormDataPart(pair.first, pair.second);
        }

        // The file is read only when the call writes the body, so a missing or unreadable file
        // surfaces as an IOException in the catch below and ends as the No Data reply.
        File fileToUpload = new File(mFilePath);
        final MediaType MEDIA_FILE_TYPE = MediaType.parse(mFileType);

        //== Set file part.
        bodyBuilder.addFormDataPart("file", fileToUpload.getName(), RequestBody.create(MEDIA_FILE_TYPE, fileToUpload));

        RequestBody postBody = bodyBuilder.build();
        Request request = new Request.Builder()
                .url(mURL)
                .post(postBody)
                .build();


        //== Set digest authentication
        final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(HTTPFunction.ACCOUNT, HTTPFunction.PASSWORD));
        // A new cache per task means each upload starts with no stored challenge; the
        // authenticator answers the server's first 401 within the same call.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .build();

        try {
            Response response = client.newCall(request).execute();
            // The body is read whatever the status code, so an error page from the server is
            // broadcast as the reply text.
            resp = response.body().string();
        } catch (IOException ex) {
            Log.e(TAG, "error:" + ex.getMessage());
            resp = null;
        }

        return resp;
    }
    
    public static final int HTTP_TIMEOUT_MILLISEC = 15000;

    public static final int ERROR_TIMEOUT = -100;
    public static final int ERROR_CLIENT_PROTOCOL = -101;
    public static final int ERROR_MALFORMAT_URL = -102;
    public static final int ERROR_NO_DATA = -103;
    /**
     * With ERROR_NO_DATA this formats to {"status":-103, "err_msg":"No Data"}, so receivers parse
     * failures the same way as server replies.
     */
    public static final String ERROR_RESP = "{\"status\":%d, \"err_msg\":\"%s\"}";

    @Override
    protected void onPostExecute(String resp) {
        if (resp == null || resp.length() == 0) {
            resp = String.format(ERROR_RESP, ERROR_NO_DATA, "No Data");

        }
        // Without a filter the reply is dropped.
        if (mFilter != null) {

            Intent resp_intent = new Intent(mFilter);
            // Delivered to this app's receivers only.
            resp_intent.setPackage(mCtx.getPackageName());
            resp_intent.putExtra(HTTPFunction.EXTRA_HTTP_RESP, resp);

            mCtx.sendBroadcast(resp_intent);
        }
    }
}
