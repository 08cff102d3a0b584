package com.soltera.bakernote.http;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;

public class HTTPFunction {

    private static final String TAG = HTTPFunction.class.getSimpleName();

    Context context;

    //================================= for HTTP =================================

    //==HTTP URL
    public static final String SERVER_URL = "http://server.example/BakerNote/";

  //==HTTP ACCOUNT INFO
    public static final String ACCOUNT = "BakerNote_USER";
    public static final String PASSWORD = "YOUR_PASSWORD";

    //==HTTP RESPONSE EXTRA PARAMETER NAME (BROADCAST)
    public static final String EXTRA_HTTP_RESP = "EXTRA_HTTP_RESP";
    public static final String EXTRA_HTTP_USER_DATA = "EXTRA_HTTP_USER_DATA";

    //==Response Interface
    public interface IHTTPResult {
        void onHTTPResponse(String filter, int tag, Object userData);
    }

    /**
     * Register user to sever.
     * @param ctx
     * @param fbID FB user id
     * @param filter register for response
     */
    public static void RegisterUser(Context ctx,String fbID, String filter) {
        String szURL = SERVER_URL + "user.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "reg"));
        postParams.add(new Pair<>("fb_id", fbID));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    /**
     * Save user token
     * @param token user token
     * @param filter Broadcast filter
     */
    public static void SendToken(Context ctx, String token, String filter) {
        String szURL = SERVER_URL + "user.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "reg_token"));
        postParams.add(new Pair<>("token", token));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    //==== public recipe function

    public static void PublicRecipe(Context ctx, String fb_id, String name, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "public"));
        postParams.add(new Pair<>("fb_id", fb_id));
        postParams.add(new Pair<>("name", name));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    /**
     * Upload public recipe
     * @param ctx
     * @param fbId
     * @param username
     * @param publicName
     * @param recipeJSON
     * @param filter
     */
    public static void UploadRecipe(Context ctx, String fbId, String username, String publicName, String recipeJSON, String filter, String recipe_index) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "upload_recipe"));
        postParams.add(new Pair<>("fb_id", fbId));                /* FB ID of the user. */
        postParams.add(new Pair<>("username", username));
        postParams.add(new Pair<>("recipe_name", publicName));    /* Public recipe name. */
        postParams.add(new Pair<>("recipe_json", recipeJSON));    /* Recipe in JSON format */

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter, recipe_index);
        httpTask.execute();
    }

    /**
     * Upload file
     * @param ctx
     * @param filePath File path of file which is about to upload.
     * @param filter BroadcastFilter
     */
    public static void UploadRecipeFile(Context ctx, String filePath, String publicFileName, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "upload_recipe_file"));
        postParams.add(new Pair<>("filename", publicFileName));     /* Public file name. */

        HTTPSendFileTask httpSendFileTask = new HTTPSendFileTask(ctx, szURL, postParams, filePath, "image/jpeg", filter);
        httpSendFileTask.execute();
    }

    /**
     * Get newest public recipes
     */
    public static void GetNewestPublicRecipe(Context ctx, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "list"));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    /**
     * Load older public recipes.
     * @param from_id from which ID.
     * @param filter filter for response. Must assign one.
     */
    public static void GetPublicRecipeLoadMore(Context ctx, String from_id, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "list"));
        postParams.add(new Pair<>("from_id", from_id));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    /**
     * Get detail of a specific public recipe.
     * @param publicRecipeID the id of public recipe
     * @param filter filter for response. Must assign one.
     */
    public static void GetPublicRecipeContent(Context ctx, String publicRecipeID, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "get_recipe_json"));
        postParams.add(new Pair<>("id", publicRecipeID));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    /**
     * Get favorite of watching public recipes.
     * @param ctx
     * @param watchPublicRecipe the list of public recipe.
     * @param filter filter for response. Must assign one.
     */
    public static void GetWatchFavorite(Context ctx, JSONArray watchPublicRecipe, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "get_watch_favorite"));
        postParams.add(new Pair<>("pid_list", watchPublicRecipe.toString()));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    /**
     * 收藏公開食譜
     * @param ctx context
     * @param pid 公開食譜id
     * @param filter broadcast的catch id
     */
    public static void AddFavorite(Context ctx, String pid, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "add_favorite"));
        postParams.add(new Pair<>("id", pid));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    public static void AddWatch(Context ctx, String pid, String filter) {
        String szURL = SERVER_URL + "public.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "add_watch"));
        postParams.add(new Pair<>("id", pid));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }

    /**
     * Tell the server that user shared a recipe.
     * @param ctx Context
     * @param sharerName Name of recipe sharer.
     * @param recipeName Recipe name which is being shared.
     * @param filter the unique id of broadcast filter string
     */
    public static void BroadcastRecipeShared(Context ctx, String sharerName, String recipeName, String filter) {
        String szURL = SERVER_URL + "user.php";

        ArrayList< Pair<String, String> > postParams = new ArrayList< >();
        postParams.add(new Pair<>("action", "bd_recipe"));
        postParams.add(new Pair<>("fb_name", sharerName));
        postParams.add(new Pair<>("recipe_name", recipeName));

        HTTPTask httpTask = new HTTPTask(ctx, szURL, postParams, filter);
        httpTask.execute();
    }
}
