/*
 * Loads images into ImageViews from a file cache under Global.APP_DIR and downloads them from the
 * server when the file is missing or a download is forced. fetchDrawableOnThread either decodes
 * the cached file at once or starts a worker thread. That thread calls fetchDrawable, decodes the
 * saved file and posts the bitmap back through a Handler that sets the view. fetchDrawable sends
 * an "action"/"path" form through fetch, drops the response's first line and writes the rest to
 * the save path.
 */
package com.soltera.bakernote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Every request goes to this one endpoint; the wanted file is named by the "path" form field,
     * not by the URL.
     */
    public static final String DOWNLOAD_URL = "http://recipes.example/BakerNote//dl.php";
    /**
     * Result codes returned by fetchDrawable and carried to the Handler in Message.arg1.
     */
    private static final int FAILED = 0;
    private static final int OK = 1;

    /**
     * Returns the decoded cached bitmap only when no download starts; otherwise it returns null
     * and the view gets its image later. The Handler is created with no arguments, so it binds to
     * the calling thread's Looper. The call must therefore come from a thread that has one,
     * normally the UI thread, and handleMessage then runs there.
     */
    public static Bitmap fetchDrawableOnThread(final String urlPath, final String savePath, final ImageView imageView,
                                        final int failedResId, final boolean genRound, boolean alwaysDownload, final Context context) {
        File file = new File(Global.APP_DIR, savePath);
        Bitmap bitmap = null;

        // A forced download replaces the cached file even when it exists.
        if (alwaysDownload || !file.exists()) {
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    Bitmap resultBm;
                    if (message.arg1 == OK) {
                        if (genRound) {
                            resultBm = Global.CreateRoundedShape((Bitmap) message.obj);
                        } else {
                            resultBm = (Bitmap) message.obj;
                        }
                    } else {
                        // Any failure, whether in the download or the decode, shows the
                        // failedResId drawable instead.
                        resultBm = BitmapFactory.decodeResource(context.getResources(), failedResId);
                    }
                    imageView.setImageBitmap(resultBm);
                }

            };

            Thread thread = new Thread() {
                @Override
                public void run() {
                    int result = fetchDrawable(urlPath, savePath, context);
                    // The saved file is decoded rather than relying on the result code alone, so a
                    // written file that is not a valid image also ends as FAILED.
                    Bitmap bm = BitmapFactory.decodeFile(Global.APP_DIR + "/" + savePath);
                    if (bm == null) {
                        result = FAILED;
                    }

                    // The message's what is always OK; handleMessage looks only at arg1 for the
                    // outcome.
                    Message message = handler.obtainMessage(OK);
                    message.arg1 = result;
                    message.obj = bm;
                    handler.sendMessage(message);
                }
            };
            thread.start();
        } else {
            // On the cached path the returned bitmap is the unrounded one even when genRound is
            // set; only the view shows the rounded copy.
            bitmap = BitmapFactory.decodeFile(Global.APP_DIR + "/" + savePath);
            Bitmap resultBm = bitmap;
            if (bitmap == null) {
                resultBm = BitmapFactory.decodeResource(context.getResources(), failedResId);
            } else if (genRound) {
                resultBm = Global.CreateRoundedShape(bitmap);
            }
            imageView.setImageBitmap(resultBm);
        }

        return bitmap;
    }

    /**
     * Returns OK once the body has been copied to APP_DIR/savePath. It returns FAILED when fetch
     * yields null or any read or write throws.
     */
    public static int fetchDrawable(String urlPath, String savePath, Context context) {
        int result = FAILED;
        try {
            ArrayList<Pair<String, String>> posts = new ArrayList<Pair<String, String>>();
            posts.add(new Pair<String, String>("action", "public"));
            posts.add(new Pair<String, String>("path", urlPath));

            InputStream is = fetch(posts);

            if (is != null) {
                // skip the header line, it ends with "\n"
                byte b, buffer[] = new byte[1024];
                int index = 0;

                // Reads byte by byte until a newline or until 1024 bytes are stored; those bytes
                // stay in buffer and are not written to the file.
                while (((b = (byte) is.read()) != '\n') && index < 1024) {
                    buffer[index] = b;
                    index++;
                }

                // copy the image data; closing the body stream releases the response
                try (FileOutputStream fos = new FileOutputStream(new File(Global.APP_DIR, savePath))) {
                    // The buffer is reused as a 1 MiB block for the copy, so large images need few
                    // read calls.
                    buffer = new byte[1024 * 1024];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } finally {
                    is.close();
                }
                Log.e(TAG, "got a thumbnail drawable: " + savePath);

                result = OK;
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "fetchDrawable failed", e);
        } catch (IOException e) {
            Log.e(TAG, "fetchDrawable failed", e);
        }

        return result;
    }

    /**
     * Builds a multipart form with one part per pair, in list order. It posts the form and returns
     * the response body as a stream that the caller must close.
     */
    private static InputStream fetch(ArrayList<Pair<String, String>> postParams) throws MalformedURLException, IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (Pair<String, String> pair : postParams) {
            builder.addFormDataPart(pair.first, pair.second);
        }
        RequestBody requestBody = builder.build();

        Request request = new Request.Builder()
                .url(DOWNLOAD_URL)
                .post(requestBody)
                .build();

        // OkHttp calls this authenticator when the server answers 401, so a digest challenge is
        // answered without caller involvement.
        DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"));

        // The cache is created on each call, so a stored challenge helps only within this request.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<String, CachingAuthenticator>();

        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .build();

        Response response = null;
        InputStream is = null;
        try {
            response = client.newCall(request).execute();
            is = response.body().byteStream();
        } catch (IOException e) {
            // A failed call is only logged; the null return is how fetchDrawable learns of it.
            Log.e(TAG, "error:" +  e.getMessage());
        }

        return is;
    }
}
