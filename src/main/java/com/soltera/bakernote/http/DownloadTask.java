/*
 * Copies the response body of a URL into the given output stream on a background thread, then
 * reports through the given Handler rather than onPostExecute. The Message carries the caller
 * object in obj so the receiver can tell requests apart, and its what is Global.HDL_DOWNLOAD_OK,
 * or Global.HDL_DOWNLOAD_FAILED when opening, connecting or copying throws.
 */
package com.soltera.bakernote.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soltera.bakernote.Global;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<Void, Void, Void> {

    FileOutputStream outStream;
    String dlURL;
    Handler hdl;
    Object caller;

    public DownloadTask(FileOutputStream _outStream, String _dlURL, Object _caller, Handler _hdl) {
        this.outStream = _outStream;
        this.dlURL = _dlURL;
        this.hdl = _hdl;
        this.caller = _caller;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d("DownloadTask", dlURL);
        try {
            URL url = new URL(dlURL);
            URLConnection urlConn = url.openConnection();
            urlConn.connect();

            InputStream is = urlConn.getInputStream();
            Global.CopyFile(is, outStream);
            Message msg = new Message();
            msg.obj = caller;
            msg.what = Global.HDL_DOWNLOAD_OK;
            hdl.sendMessage(msg);

        } catch (Exception ex) {
            // Any exception, from a malformed URL to a read error mid-copy, lands here, so the
            // stream may already hold partial data.
            Log.d("DownloadTask", "Download and save FAILED");
            Message msg = new Message();
            msg.obj = caller;
            msg.what = Global.HDL_DOWNLOAD_FAILED;
            hdl.sendMessage(msg);
        }
        return null;
    }
}
