/*
 * Shows the recipes whose name contains the text passed in EXTRA_SEARCH_TEXT, highest id first,
 * and lets the user open one for editing or share it online. Share taps arrive from
 * RecipeListAdapter through onClick, which asks for confirmation and calls shareRecipe to start
 * the upload. The reply comes back as a broadcast with action HTTP_UPLOAD_RECIPE. The receiver is
 * registered in onResume and unregistered in onPause. On success it marks the recipe shared both
 * in the database and in searchResultList, refreshes the adapter, uploads the cover and thumbnail
 * images under names built from the server id, and announces the share.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Recipe;
import com.soltera.bakernote.http.HTTPFunction;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends Activity implements 
	AdapterView.OnItemClickListener, RecipeListAdapter.ButtonClickListener
{
	/**
	 * Intent extra carrying the search text; a missing or empty value closes the activity at once.
	 */
	public static final String EXTRA_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";
	/**
	 * Broadcast action for the upload reply; it is passed to HTTPFunction.UploadRecipe in
	 * shareRecipe and is the only action the receiver's filter accepts.
	 */
	public static final String HTTP_UPLOAD_RECIPE = "FILTER_UPLOAD_RECIPE";
	
	private static final String TAG = SearchResultActivity.class.getSimpleName();
	
	ListView lvRecipes;
	RecipeListAdapter adapter;
	/**
	 * Stays null until the query succeeds; onClick and onItemClick index it by list position,
	 * which lines up because the adapter is built on this same list.
	 */
	List<Recipe> searchResultList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search_result);
        setTitle(R.string.search_result);
        
        // change color style of this activity.
 		changeColorStyle();
	
		String searchText = getIntent().getStringExtra(EXTRA_SEARCH_TEXT);
		// Both a null and an empty search text close the activity; the query and list setup run
		// only for non-empty text.
		if(searchText == null)
		{
			finish();
		}
		else if(searchText.length() == 0)
		{
			finish();
		}
		else
		{
			// get a DAO for manipulating Recipe class
	        DataHelper db = new DataHelper(this);
	        RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();

	        // query for the statement where name like some text.
	        QueryBuilder<Recipe, Integer> query = recipeDB.queryBuilder();

	        // For search text "cake" the LIKE pattern becomes "%cake%", matching names that
	        // contain "cake" anywhere.
	        try 
	        {
				// bound as an argument so quotes in the search text don't break the SQL
				query.where().like("name", new SelectArg("%" + searchText + "%"));
				// Passing false sorts descending, so the highest id comes first.
				query.orderBy("id", false);

				// query to get the result
				searchResultList = query.query();
			} 
	        catch (SQLException e) 
	        {
				// A failed query closes the activity, and the return skips list setup because
				// searchResultList is still null.
				finish();
				return;
			}
	
			lvRecipes = (ListView)findViewById(R.id.lvRecipe);
			lvRecipes.setOnItemClickListener(this);
			
			// With no matches the list is hidden and the hint shown, and no adapter is created.
			if(searchResultList.size() > 0)
			{
				adapter = new RecipeListAdapter(this, this, searchResultList);
		        lvRecipes.setAdapter(adapter);
		        lvRecipes.setOnItemClickListener(this);
			}
			else
			{
				findViewById(R.id.tvNoResultHint).setVisibility(View.VISIBLE);
				lvRecipes.setVisibility(View.GONE);
			}
		}
	}
		
	@Override
	public void onResume() 
	{
		// Registering here and unregistering in onPause means upload replies are handled only
		// while the activity is in the foreground.
		IntentFilter filter = new IntentFilter();
        filter.addAction(HTTP_UPLOAD_RECIPE);
        registerReceiver(receiver, filter);
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		unregisterReceiver(receiver);
		super.onPause();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Only the upload reply action is handled; its JSON body comes in the EXTRA_HTTP_RESP
            // extra.
            if (intent.getAction().equals(HTTP_UPLOAD_RECIPE)) 
            {
            	String resp = intent.getExtras().getString(HTTPFunction.EXTRA_HTTP_RESP);
            	try 
            	{
					// parse the json resp to get the recipe_id
                    JSONObject json = new JSONObject(resp);
                    // A negative status marks a failed upload; zero or above is treated as
                    // success.
                    if(json.getInt("status") < 0)
					{
                        // failed to upload
                        Log.e(TAG, resp);
                        Toast.makeText(context, R.string.upload_recipe_failed, Toast.LENGTH_LONG).show();
					}
					else
					{
                        // if upload well
                        String rid = json.getString("rid");
                        String lid = json.getString("lid");

                        Log.e(TAG, lid);

                        int iLocalId = Integer.valueOf(lid);

                        // set that it is shared.
                        DataHelper db = new DataHelper(context);

                        RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
                        Recipe recipe = recipeDB.queryForId(Integer.valueOf(lid));
                        // Deleted while its upload ran: nothing is left to mark or to upload.
                        if (recipe == null) {
                            Log.e(TAG, resp);
                            return;
                        }
                        recipe.hasShared = true;
                        recipeDB.update(recipe);

                        // The displayed list holds its own Recipe objects, so the matching entry
                        // is flagged as well, letting the adapter draw the green icon without a
                        // new query.
                        for (Recipe r : searchResultList) {
                            if (r.id == iLocalId) {
                                r.hasShared = true;
                            }
                        }
                        // notify to update the list.
                        adapter.notifyDataSetChanged();

                        // upload image file.
                        String filename = Global.COVER_PREFIX + rid;
                        // The local files are found by the photo name in the user data extra, but
                        // each upload is named from rid, e.g. COVER_PREFIX + rid for the cover.
                        String photoName = intent.getStringExtra(HTTPFunction.EXTRA_HTTP_USER_DATA);
                        File coverImgFile = new File(Global.APP_DIR, Global.COVER_PREFIX + photoName + ".jpg");
                        // Each file is uploaded only if its canonical path lies inside APP_DIR, so
                        // a photo name with path parts such as "../" cannot point the upload at
                        // files elsewhere.
                        if (isInAppDir(coverImgFile)) {
                            HTTPFunction.UploadRecipeFile(context, coverImgFile.getAbsolutePath(), filename, null);
                        }
                        filename = Global.THUMB_PREFIX + rid;
                        File thumbImgFile = new File(Global.APP_DIR, Global.THUMB_PREFIX + photoName + ".jpg");
                        if (isInAppDir(thumbImgFile)) {
                            HTTPFunction.UploadRecipeFile(context, thumbImgFile.getAbsolutePath(), filename, null);
                        }

                        Toast.makeText(context, R.string.upload_recipe_ok, Toast.LENGTH_SHORT).show();

                        SharedPreferences pref = context.getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
                        // Falls back to an empty name when none is saved.
                        String fbName = pref.getString(Global.PREF_FB_NAME, "");

                        // broadcast that a recipe was shared.
                        HTTPFunction.BroadcastRecipeShared(context, fbName, recipe.name, null);
                    }
				} 
            	catch (JSONException e) 
                {
					Toast.makeText(context, R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
				}
            }
        }
    };
    
    /**
     * Both paths are resolved canonically, so ".." and symbolic links are applied before
     * comparing. Appending the separator keeps a sibling directory whose name merely starts with
     * APP_DIR's name from passing the prefix test. Any IOException counts as outside.
     */
    private static boolean isInAppDir(File file)
    {
        try {
            String base = new File(Global.APP_DIR, ".").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void shareRecipe(Recipe recipe)
	{		
		SharedPreferences pref = getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
		String fbId = pref.getString(Global.PREF_FB_ID, "");
		String fbName = pref.getString(Global.PREF_FB_NAME, "");

		// An empty saved id means there is no social login, so only an alert is shown and nothing
		// is uploaded.
		if(fbId.length() == 0)
		{
			AlertDialog.Builder dlgBld = new AlertDialog.Builder(SearchResultActivity.this);
			dlgBld.setTitle(R.string.app_name);
			dlgBld.setMessage(R.string.need_social_login_alert);
			dlgBld.setPositiveButton(android.R.string.ok, null);
			dlgBld.show();
		}
		else
		{
				// the recipe content in json format
				String recipeText = recipe.toString();
				
				// The photo name goes along as the last argument, and the outcome is handled later
				// by receiver under HTTP_UPLOAD_RECIPE; the toast only tells the user to wait.
				HTTPFunction.UploadRecipe(this, fbId, fbName, 
						recipe.name, recipeText, HTTP_UPLOAD_RECIPE, recipe.photoName);
				Toast.makeText(SearchResultActivity.this, R.string.wait_upload_recipe, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(int position) 
	{
		// position comes from the share icon's tag set in RecipeListAdapter.getView. A recipe
		// without a photo cannot be shared; otherwise the user confirms before shareRecipe runs.
		final Recipe recipe = searchResultList.get(position);
		if(recipe.photoName == null)
		{
			Toast.makeText(this, R.string.no_photo_alert, Toast.LENGTH_LONG).show();
		}
		else
		{
			AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);
        	dlgBld.setTitle(R.string.app_name);
        	String printRecipeInfo = getString(R.string.share_recipe_info) + recipe.name;
        	dlgBld.setMessage(printRecipeInfo);
        	dlgBld.setPositiveButton(android.R.string.ok, 
        	new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					shareRecipe(recipe);
				}
			});
        	dlgBld.setNegativeButton(android.R.string.cancel, null);
        	dlgBld.show();
		}
	}
	
	/**
	 * On recipe item is clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentView, View v, int position,
			long id)
	{
		Recipe recipe = searchResultList.get(position);
    	Intent i = new Intent(SearchResultActivity.this, SettingRecipeActivity.class);
    	// The recipe id is sent as a String under EXTRA_RECIPE_ID.
    	i.putExtra(SettingRecipeActivity.EXTRA_RECIPE_ID, String.valueOf(recipe.id));
    	startActivity(i);
	}
	 
	@SuppressLint("NewApi")
	protected void changeColorStyle()
    {
    	SharedPreferences preferences = getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
       	// The saved index defaults to 0 and selects the same position in both ArrColorStatusStyle
       	// and ArrColorStyle.
       	int idx = preferences.getInt(Global.PREF_COLOR_STYLE, 0);
       	
       	// The status bar can only be colored on Lollipop or later, so older versions get just the
       	// action bar color.
       	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
       	{
	          Window window = getWindow();
	          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	          window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	          window.setStatusBarColor(getResources().getColor(Global.ArrColorStatusStyle[idx]));
        }
       	getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Global.ArrColorStyle[idx])));
    }
}
