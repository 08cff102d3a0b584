/*
 * Holds the app's shared constants: storage folder, file prefixes, Handler message codes,
 * SharedPreferences keys, field names and colour-style drawables. It also provides static helpers
 * for number formatting, JSON array editing, stream copying, circular bitmap cropping, timestamps
 * and expiry checks. GetFacebookInfo chains login, profile retrieval, storing the id and name in
 * preferences and starting a picture download. It reports the outcome to a Handler with the caller
 * as the message object. Apart from the two shared date formatters, the helpers keep no state
 * between calls.
 */
package com.soltera.bakernote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.soltera.bakernote.http.DownloadTask;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Global {
    /**
     * Root of all locally stored files; DownloadManager and GetFacebookInfo build their paths
     * under it.
     */
    public static File APP_DIR = new File(Environment.getExternalStorageDirectory(), "BakerNote");
    private static final int BUFFER_SIZE = 2048;
    public static final String THUMB_PREFIX = "thumb-";
    public static final String COVER_PREFIX = "cover-";
    public static final String PKG_NAME = "BakerNote.pkg";
    public static final int PKG_VERSION = 4;
    /**
     * Message codes for result Handlers: positive values report success and negative values report
     * failure.
     */
    public static final int HDL_DOWNLOAD_OK = 1;
    public static final int HDL_DOWNLOAD_FAILED = -1;
    public static final int HDL_FB_GET_PROFILE_OK = 2;
    public static final int HDL_FB_GET_PROFILE_FAIL = -2;
    public static final int HDL_FB_NOT_ACCEPT = -3;
    public static final String SP_NAME = "BakerNoteSP";
    public static final String PREF_COLOR_STYLE = "PREF_COLOR_STYLE";
    public static final String PREF_FB_ID = "PREF_FB_ID";
    public static final String PREF_FB_NAME = "PREF_FB_NAME";
    public static final String PREF_UPDATE_TUTORIAL = "PREF_VC5_UPDATE_TUTORIAL";
    public static final String PREF_SENT_TOKEN_TO_SERVER = "PREF_SENT_TOKEN_TO_SERVER";
    public static final String PREF_NEWEST_PUBLIC_RECIPE_LIST = "PREF_NEWEST_PUBLIC_RECIPE_LIST";
    /**
     * Three days: 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which still fits in an int.
     */
    public static final int EXP_ALERT_DAY_IN_MILLIS = 1000 * 60 * 60 * 24 * 3;
    /**
     * Format of stored dates such as buy and expiry dates; CheckExpDate and CheckExpDateBefore
     * parse with it.
     */
    public static final SimpleDateFormat BUY_DATE_SDF = new SimpleDateFormat("yyyy/MM/dd");
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final String ACTION_OVER_SHELF_LIFE =
            "com.soltera.bakernote.ACTION_OVER_SHELF_LIFE";
    public static final String TAG = Global.class.getSimpleName();

    // Follow cursor encode ID
    public static final String PROC_ID = "proc_id";
    public static final String PROC_CONTENT = "proc_content";
    public static final String PROC_PHOTO = "proc_photo";

    // Follow JSON encode ID
    public static final String FU_INGRED_ID = "ingred_id";
    public static final String FU_INGRED_NAME = "ingred_name";
    public static final String FU_QUANTITY = "qty";
    public static final String FU_UNIT = "unit";
    public static final String FU_COST = "cost";
    public static final String FU_CALORIES = "calo";

    /**
     * The three colour arrays each have four entries in the same colour order (blue, pink, green,
     * deep purple), so one index picks a matching base, status and dark drawable.
     */
    public static final int[] ArrColorStyle = { R.drawable.blue, R.drawable.pink, R.drawable.green, R.drawable.deep_purple };
    public static final int[] ArrColorStatusStyle = { R.drawable.blue300, R.drawable.pink300, R.drawable.green300, R.drawable.deep_purple300 };
    public static final int[] ArrDarkColorStyle = { R.drawable.blue500, R.drawable.pink500, R.drawable.green500, R.drawable.deep_purple500 };

    /**
     * Prints whole numbers without decimals and others with one. For example 3.0 gives "3" and 2.5
     * gives "2.5". Only a positive fractional part selects the one-decimal form.
     */
    public static String FormatDouble(double d) {
        String r;
        if ((d - (int) d) > 0) {
            r = String.format("%.1f", d);
        } else {
            r = String.format("%d", (int) d);
        }

        return r;
    }

    /**
     * Returns a new array and leaves the input untouched. idx counts positions after non-object
     * entries are dropped, so for [a, 5, b] an idx of 1 removes b. An idx outside the filtered
     * list throws IndexOutOfBoundsException.
     */
    public static JSONArray RemoveJSONArray(int idx, JSONArray from) {
        List<JSONObject> objs = AsListFromJSONArray(from);
        objs.remove(idx);
        JSONArray ja = new JSONArray();
        for (JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }
    /**
     * Keeps only entries that are JSON objects; numbers, strings and nulls are skipped, so the
     * list can be shorter than the array.
     */
    public static List<JSONObject> AsListFromJSONArray(JSONArray ja) {
        int len = ja.length();
        ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i=0; i<len; i++) {
            JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }

        return result;
    }

    /**
     * Copies in 2048-byte blocks and returns the byte count. Closing the buffered wrappers also
     * closes the given streams. Errors while closing are ignored, but errors while copying
     * propagate after both streams are closed.
     */
    public static int CopyFile(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count = 0;
        int n = 0;
        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        return count;
    }

    /**
     * The source is stretched to 360x240 and then clipped to a circle centred at (179.5, 119.5)
     * with radius 120. The result is a 240-pixel disc in the middle of a transparent 360x240
     * bitmap, and the source's aspect ratio is not kept.
     */
    public static Bitmap CreateRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = 360;
        int targetHeight = 240;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight- 1) / 2,
                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        canvas.drawBitmap(
                scaleBitmapImage,
                new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), null);

        return targetBitmap;
    }

    /**
     * Same clipping as CreateRoundedShape at 100x100: the source fills the square, and a circle of
     * radius 50 centred at (49.5, 49.5) is kept.
     */
    public static Bitmap CreateRoundedUserPhoto(Bitmap scaleBitmapImage) {
        int targetWidth = 100;
        int targetHeight = 100;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight- 1) / 2,
                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        canvas.drawBitmap(
                scaleBitmapImage,
                new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), null);

        return targetBitmap;
    }

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String GetDateText() {
        Calendar cal = Calendar.getInstance();
        return SDF.format(cal.getTime());
    }

    /**
     * Sends HDL_FB_GET_PROFILE_OK as soon as the picture task has started, not when it finishes.
     * Login failure, login exception and failure to open the picture file each send
     * HDL_FB_GET_PROFILE_FAIL, while a cancelled login sends nothing. The caller is placed in
     * msg.obj so the receiving Handler can tell requests apart.
     */
    public static void GetFacebookInfo(final Context ctx, final Object caller, final Handler postHdl) {
        OnLoginListener onLoginListener = new OnLoginListener() {
            @Override
            public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
                OnProfileListener onProfileListener = new OnProfileListener() {
                    @Override
                    public void onComplete(Profile response) {
                        // The id and name are saved before the picture is fetched, so they persist
                        // even if the file cannot be opened.
                        SharedPreferences pref = ctx.getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
                        pref.edit().putString(Global.PREF_FB_ID, response.getId()).commit();
                        pref.edit().putString(Global.PREF_FB_NAME, response.getName()).commit();
                        FileOutputStream fos = null;
                        try {
                            // The picture is stored as APP_DIR/<profile id>.jpg, and the stream is
                            // handed to DownloadTask together with the picture reference, caller
                            // and Handler.
                            fos = new FileOutputStream(Global.APP_DIR + "/" + response.getId() + ".jpg");
                            DownloadTask dlTask = new DownloadTask(fos, response.getPicture(), caller, postHdl);
                            dlTask.execute();
                        } catch (IOException e) {
                            Message msg = new Message();
                            msg.obj = caller;
                            msg.what = Global.HDL_FB_GET_PROFILE_FAIL;
                            postHdl.sendMessage(msg);
                            return;
                        }
                        Message msg = new Message();
                        msg.obj = caller;
                        msg.what = Global.HDL_FB_GET_PROFILE_OK;
                        postHdl.sendMessage(msg);
                    }
                };

                Profile.Properties properties = new Profile.Properties.Builder()
                        .add(Profile.Properties.ID)
                        .add(Profile.Properties.NAME)
                        .add(Profile.Properties.PICTURE)
                        .build();
                MainActivity.FBHandler.getProfile(properties, onProfileListener);
            }

            @Override
            public void onCancel() {}

            @Override
            public void onFail(String reason) {
                Message msg = new Message();
                msg.obj = caller;
                msg.what = Global.HDL_FB_GET_PROFILE_FAIL;
                postHdl.sendMessage(msg);
            }

            @Override
            public void onException(Throwable throwable) {
                Message msg = new Message();
                msg.obj = caller;
                msg.what = Global.HDL_FB_GET_PROFILE_FAIL;
                postHdl.sendMessage(msg);
            }
        };
        MainActivity.FBHandler.login(onLoginListener);
    }

    /**
     * True when the expiry date, taken at local midnight, is less than three days ahead of now,
     * including dates already past. For example, an expiry tomorrow is about 10 hours away at 2
     * p.m. and returns true. Null, empty and unparsable input return false.
     */
    public static boolean CheckExpDate(String expDate) {
        boolean result = false;

        if (expDate == null || expDate.length() == 0)
            return result;

        try {
            Date date = Global.BUY_DATE_SDF.parse(expDate);
            Calendar expCal = Calendar.getInstance();
            expCal.setTime(date);
            long diff = expCal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            if (diff < EXP_ALERT_DAY_IN_MILLIS) {
                result = true;
            }
        } catch (ParseException e) {
        }

        return result;
    }

    /**
     * Like CheckExpDate but also requires diff > 0, so dates already past return false; only
     * expiries still to come within three days count.
     */
    public static boolean CheckExpDateBefore(String expDate) {
        boolean result = false;

        if (expDate == null || expDate.length() == 0)
            return result;

        try {
            Date date = Global.BUY_DATE_SDF.parse(expDate);
            Calendar expCal = Calendar.getInstance();
            expCal.setTime(date);
            long diff = expCal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            if (diff < EXP_ALERT_DAY_IN_MILLIS && diff > 0) {
                result = true;
            }
        } catch (ParseException e) {
        }

        return result;
    }
}
