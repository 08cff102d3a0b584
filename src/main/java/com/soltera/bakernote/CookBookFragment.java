/*
 * Shows the user's locally stored recipes from the ORMLite database, highest id first. It handles
 * editing, deleting and sharing them. A tutorial panel is visible exactly when the recipe table is
 * empty. Sharing is asynchronous: `shareRecipe` starts an upload tagged with `HTTP_UPLOAD_RECIPE`,
 * and the broadcast receiver registered in `onResume` gets the server reply. On success the
 * receiver marks the recipe shared in the database and in memory, uploads its cover and thumbnail
 * under the server's recipe id, and announces the share. The receiver is unregistered in `onStop`.
 */
package com.soltera.bakernote;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Recipe;
import com.soltera.bakernote.http.HTTPFunction;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CookBookFragment extends Fragment implements AdapterView.OnItemClickListener, 
	AdapterView.OnItemLongClickListener, RecipeListAdapter.ButtonClickListener{

	private static final String TAG = CookBookFragment.class.getSimpleName();
	/**
	 * The action that tags upload replies and that the receiver filters on.
	 */
	public static final String HTTP_UPLOAD_RECIPE = "FILTER_UPLOAD_RECIPE";
	
	ListView lvRecipes;
	/**
	 * Null until `onResume` runs `createRecipeList`, so the click handlers assume the fragment has
	 * resumed.
	 */
	List<Recipe> recipeList = null;
	RecipeListAdapter adapter = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cookbook, container, false);
		
		lvRecipes = (ListView)rootView.findViewById(R.id.lvRecipe);
		// Only the long-press listener is set here; the tap listener is attached in
		// `createRecipeList`.
		lvRecipes.setOnItemLongClickListener(this);

		return rootView;
	}
	
	public void onResume(){
		DataHelper db = new DataHelper(getActivity());
		RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
		// Tutorial visibility is decided on every resume from the current row count.
		if(recipeDB.countOf() == 0){
			getView().findViewById(R.id.llTutorial).setVisibility(View.VISIBLE);
		}else{
			getView().findViewById(R.id.llTutorial).setVisibility(View.GONE);
		}
		createRecipeList();
		IntentFilter filter = new IntentFilter();
        filter.addAction(HTTP_UPLOAD_RECIPE);
        getActivity().registerReceiver(receiver, filter);
		super.onResume();
	}
	
	public void onStop(){
		try{
			// `unregisterReceiver` throws `IllegalArgumentException` when the receiver is not
			// registered; that case is ignored.
			getActivity().unregisterReceiver(receiver);
		}catch(IllegalArgumentException e){
		}
		super.onStop();
	}

	private void createRecipeList(){
		DataHelper db = new DataHelper(getActivity());
		RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
		// orderBy id descending, so a recipe with id 12 is listed above id 7.
		QueryBuilder<Recipe, Integer> query = recipeDB.queryBuilder()
				.orderBy("id", false);
		try {
			recipeList = query.query();
		} catch (SQLException e) {
			// A failed query yields an empty list rather than leaving a stale or null one.
			recipeList = new ArrayList<Recipe>();
		} 

		adapter = new RecipeListAdapter( getActivity(), this, recipeList);
		lvRecipes.setAdapter(adapter);
		lvRecipes.setOnItemClickListener(this);	
	}
	
	//Edit recipe clicked
	public void onClick(View v) {
		// Expects the clicked view's tag to hold its `Recipe`.
		Recipe recipe = (Recipe)v.getTag();
		Intent i = new Intent(getActivity(), SettingRecipeActivity.class);
		i.putExtra(SettingRecipeActivity.EXTRA_RECIPE_ID, String.valueOf(recipe.id));
		getActivity().startActivity(i);
	}
	
	/**
	 * Share button for a row. An already shared recipe only logs, and a recipe without a photo
	 * gets a warning. Otherwise the user confirms before `shareRecipe` runs.
	 */
	public void onClick(int position) {
		final Recipe recipe = recipeList.get(position);
		if(recipe.hasShared){
			Log.e(TAG, "has shared");
		}else{
			if(recipe.photoName == null){
				Toast.makeText(getActivity(), R.string.no_photo_alert, Toast.LENGTH_LONG).show();
			}else{
				AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());		
				dlgBld.setTitle(R.string.app_name);
				dlgBld.setMessage(getString(R.string.share_recipe_info)+recipe.name);
				dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialog, int which) {
						shareRecipe(recipe);
					}
				});
				dlgBld.setNegativeButton(android.R.string.cancel, null);
				dlgBld.show();
			}
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Recipe recipe = recipeList.get(position);
		Intent i = new Intent(getActivity(), SettingRecipeActivity.class);
		i.putExtra(SettingRecipeActivity.EXTRA_RECIPE_ID, String.valueOf(recipe.id));
		getActivity().startActivity(i);
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		// A long press never deletes directly; `deleteRecipe` asks for confirmation first.
		Recipe recipe = recipeList.get(position);
		deleteRecipe(recipe);
		return true;
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(HTTP_UPLOAD_RECIPE)) {
            	String resp = intent.getExtras().getString(HTTPFunction.EXTRA_HTTP_RESP);
            	try {
					JSONObject json = new JSONObject(resp);
					// A negative status, for example {"status":-1}, counts as failure. Nothing is
					// stored and no files are uploaded.
					if(json.getInt("status") < 0){
						Log.e(TAG, resp);
						Toast.makeText(getActivity(), R.string.upload_recipe_failed, Toast.LENGTH_LONG).show();					
					}else{
						// rid is the server's id for the recipe and lid is the local database id.
						// lid selects the row to mark; rid names the uploaded photo files.
						String rid = json.getString("rid");
						String lid = json.getString("lid");					
						int iLocalId = Integer.valueOf(lid);
						
						// The extra is expected to hold the photo name that `shareRecipe` passed
						// as the last argument to the upload.
						String photoName = intent.getStringExtra(HTTPFunction.EXTRA_HTTP_USER_DATA);
						File coverImgFile = new File(Global.APP_DIR, Global.COVER_PREFIX+photoName+".jpg");
						File thumbImgFile = new File(Global.APP_DIR, Global.THUMB_PREFIX+photoName+".jpg");
						// Both image paths must resolve inside the app directory. A name such as
						// "../x" resolves outside it, so the reply is logged and nothing is
						// changed.
						if(!isInsideAppDir(coverImgFile) || !isInsideAppDir(thumbImgFile)){
							Log.e(TAG, resp);
							return;
						}
						
						DataHelper db = new DataHelper(getActivity());
						RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
						Recipe recipe = recipeDB.queryForId(Integer.valueOf(lid));
						// Deleted while its upload ran: nothing is left to mark or to upload.
						if(recipe == null){
							Log.e(TAG, resp);
							return;
						}
						// The shared flag is persisted first, so it survives even if the in-memory
						// list below holds no matching row.
						recipe.hasShared = true;
						recipeDB.update(recipe);	
						
						//Edit has shared
						for(Recipe r: recipeList){
							if(r.id == iLocalId){
								r.hasShared = true;
							}
						}
						adapter.notifyDataSetChanged();
						
						//Upload Cover and Thumbnail photo file
						
						String filename = Global.COVER_PREFIX+rid;
						// Local files are named by photo name, but uploaded copies are named by
						// the server id rid, so the server can find them by recipe.
						HTTPFunction.UploadRecipeFile(getActivity(), coverImgFile.getAbsolutePath(), filename, null);
						
						filename = Global.THUMB_PREFIX+rid;
						HTTPFunction.UploadRecipeFile(getActivity(), thumbImgFile.getAbsolutePath(), filename, null);
						
						//Success
						Toast.makeText(getActivity(), R.string.upload_recipe_ok, Toast.LENGTH_SHORT).show();
						
						//BroadcastRecipeShared
						SharedPreferences pref = getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
						// An empty name is sent when no social name is stored.
						String fbName = pref.getString(Global.PREF_FB_NAME, "");
						HTTPFunction.BroadcastRecipeShared(context, fbName, recipe.name, null);
					}
				} catch (JSONException e) {
					Toast.makeText(getActivity(), R.string.upload_recipe_failed, Toast.LENGTH_LONG).show();
				}
            }
        }
    };
    
    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The appended
     * separator rejects the base directory itself and siblings that share its prefix, for example
     * a directory named "<base>2". An IOException counts as outside.
     */
    private static boolean isInsideAppDir(File file){
    	try {
    		String base = Global.APP_DIR.getCanonicalPath();
    		return file.getCanonicalPath().startsWith(base + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    private void shareRecipe(Recipe recipe){
		SharedPreferences pref = getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
		String fbId = pref.getString(Global.PREF_FB_ID, "");
		String fbName = pref.getString(Global.PREF_FB_NAME, "");	
		// An empty social id means no login. The user is told to log in, and nothing is uploaded.
		if(fbId.length() == 0){
			AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());		
			dlgBld.setTitle(R.string.app_name);
			dlgBld.setMessage(R.string.need_social_login_alert);
			dlgBld.setPositiveButton(android.R.string.ok, null);
			dlgBld.show();
		}else{
			//Upload Recipe
			HTTPFunction.UploadRecipe(getActivity(), fbId, fbName, recipe.name, recipe.toString(), 
					HTTP_UPLOAD_RECIPE, recipe.photoName);
			
			Toast.makeText(getActivity(), R.string.wait_upload_recipe, Toast.LENGTH_SHORT).show();
		}

    	
    }
	
	private void deleteRecipe(final Recipe recipe){
		String message = getString(R.string.delete_ingredients_info)+recipe.name;
		
		AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());		
		dlgBld.setTitle(R.string.app_name);
		dlgBld.setMessage(message);
		dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				// Image files are removed before the row. `File.delete` just returns false when a
				// file is missing, and that result is ignored.
				File delFile = new File(Global.APP_DIR, Global.COVER_PREFIX+recipe.photoName+".jpg");
				delFile.delete();
				delFile = new File(Global.APP_DIR, Global.THUMB_PREFIX+recipe.photoName+".jpg");
				delFile.delete();
				
				DataHelper db = new DataHelper(getActivity());
				RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();			
				recipeDB.delete(recipe);
				// Deletion can only show the tutorial; `onResume` is the place where it gets
				// hidden again.
				if(recipeDB.countOf() == 0){
					getView().findViewById(R.id.llTutorial).setVisibility(View.VISIBLE);
				}
				createRecipeList();
			}
		});
		dlgBld.setNegativeButton(android.R.string.cancel, null);
		dlgBld.show();
	}
}
