/*
 * Shows bookmarked public recipes, which are stored as files in `Global.APP_DIR` whose names begin
 * with "bookmark-recipe-". It lists them newest first. The first line of each file is parsed as
 * JSON into a `PublicRecipe`. A tap registers a watch and opens the recipe's detail screen. A long
 * press asks for confirmation, deletes the file, then re-reads the directory and rebuilds the
 * list. The `bookmarkFiles` array and `recipeList` are kept in the same order, so a list position
 * also indexes the file to delete.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.soltera.bakernote.http.HTTPFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkRecipeActivity extends Activity implements 
		AdapterView.OnItemClickListener, RecipeListAdapter.ButtonClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = BookmarkRecipeActivity.class.getSimpleName();
	ListView lvRecipes;
	List<PublicRecipeFragment.PublicRecipe> recipeList = new ArrayList<PublicRecipeFragment.PublicRecipe>();
	PublicRecipeListAdapter adapter;
	/**
	 * Set only inside `createListView`, after every file has parsed, so index i always names the
	 * file behind `recipeList` entry i.
	 */
	File[] bookmarkFiles;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_recipe);
		this.setTitle(R.string.bookmark);
		changeColorStyle();
		
		lvRecipes = (ListView)findViewById(R.id.lvBookmarkRecipe);
		lvRecipes.setOnItemClickListener(this);
		lvRecipes.setOnItemLongClickListener(this);
		
		//Get all files of bookmarks
		File[] bookmarkFiles = Global.APP_DIR.listFiles(new FilenameFilter() {
            public boolean accept(File file, String filename) {
            	if(filename.startsWith("bookmark-recipe-")){
            		return true;
            	}
            	return false;
            }
        });

        // With no bookmarks, only the empty-state text is shown and no adapter is set.
        if(bookmarkFiles.length == 0){
        	findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
        }else{
        	// Descending by modification time: if f1 was modified at 100 and f2 at 200, compare
        	// gives 200 vs 100, which is positive, so f2 comes first.
        	Arrays.sort(bookmarkFiles, new Comparator<File>() {
        	    public int compare(File f1, File f2) {
        	        return Long.valueOf(f2.lastModified()).compareTo(
        	            f1.lastModified());
        	    } });
        	    
        	try {
				createListView(bookmarkFiles);
			} catch (IOException | JSONException e) {
				Toast.makeText(this, R.string.load_bookmark_failed, Toast.LENGTH_LONG).show();
			}
        }
	}
	

	/**
	 * Rebuilds the list from scratch. If any file fails to read or parse, the exception leaves
	 * before the field and adapter are replaced, so the view keeps its previous adapter.
	 */
	private void createListView(File[] bookmarkFiles) throws IOException, JSONException{
		recipeList.clear();
		for(int i = 0; i < bookmarkFiles.length; i++){
			InputStreamReader reader = new InputStreamReader(new FileInputStream(bookmarkFiles[i]));
			BufferedReader br = new BufferedReader(reader);
			// Only the first line is read, so each bookmark's JSON must sit on a single line.
			String content = br.readLine();
			br.close();
			
			JSONObject json = new JSONObject(content);
        	PublicRecipeFragment.PublicRecipe pr = new PublicRecipeFragment.PublicRecipe();
        	pr._fromJSONObject(json);
        	// Both parsing methods are applied to the same JSON object to fill one `PublicRecipe`.
        	pr.fromJSONObject(json);
        	recipeList.add(pr);
        	
		}
		
		this.bookmarkFiles = bookmarkFiles;
		
		// The final false argument is passed straight to `PublicRecipeListAdapter`.
		adapter = new PublicRecipeListAdapter( this, this, recipeList, false);
        lvRecipes.setAdapter(adapter);
	}
	
	/**
	 * The row button callback required by `ButtonClickListener`; it does nothing on this screen.
	 */
	public void onClick(int position) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		PublicRecipeFragment.PublicRecipe pr = recipeList.get(position);
		
		// Registers a watch on the public id before opening the recipe; no callback action is
		// given.
		HTTPFunction.AddWatch(this, pr.pubId, null);
		Intent i = new Intent(this, PublicRecipeActivity.class);
		i.putExtra(PublicRecipeActivity.EXTRA_PUBLIC_RECIPE_JSON, pr.toString());
		i.putExtra(PublicRecipeActivity.EXTRA_HAS_ADD_FAVORITE, true);
		this.startActivity(i);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);		
		dlgBld.setTitle(R.string.app_name);
		// Reuses the ingredient-delete prompt text, with the recipe name appended.
		dlgBld.setMessage(getString(R.string.delete_ingredients_info)+recipeList.get(position).recipeName);
		dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				deletePublicRecipe(position);
			}
		});
		dlgBld.setNegativeButton(android.R.string.cancel, null);
		dlgBld.show();
		// Returning true consumes the long press, so it does not also fire `onItemClick`.
		return true;
	}
	
	@SuppressLint("NewApi")
	protected void changeColorStyle(){
		//Sharedpreference
		SharedPreferences pref = getSharedPreferences(Global.SP_NAME, MODE_PRIVATE);
		// The stored style index defaults to 0 and indexes both the status-bar and the action-bar
		// color arrays, so the two arrays must be the same length.
		int idx = pref.getInt(Global.PREF_COLOR_STYLE, 0);			
			
		// Status-bar coloring needs API 21 or later. `setStatusBarColor` only takes effect with
		// `DRAWS_SYSTEM_BAR_BACKGROUNDS` set and translucent status cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(Global.ArrColorStatusStyle[idx]));			
		}
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Global.ArrColorStyle[idx])));		
	}

	/**
	 * Deletes by position through the parallel array, then re-lists the directory instead of
	 * removing one entry, so order and indexes are rebuilt together.
	 */
	private void deletePublicRecipe(int position){
		bookmarkFiles[position].delete();
		
		//Get all files of bookmarks
		final File[] newBookmarkFiles = Global.APP_DIR.listFiles(new FilenameFilter() {
            public boolean accept(File file, String filename) {
            	if(filename.startsWith("bookmark-recipe-")){
            		return true;
            	}
            	return false;
            }
        });

        // After the last bookmark is deleted, the list is hidden and the empty text shown. The old
        // adapter stays attached but is no longer visible.
        if(newBookmarkFiles.length == 0){
        	findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
        	findViewById(R.id.lvBookmarkRecipe).setVisibility(View.GONE);
        }else{
        	Arrays.sort(newBookmarkFiles, new Comparator<File>() {
        	    public int compare(File f1, File f2) {
        	        return Long.valueOf(f2.lastModified()).compareTo(
        	            f1.lastModified());
        	    } });
        	    
        	try {
				createListView(newBookmarkFiles);
			} catch (IOException | JSONException e) {
				Toast.makeText(this, R.string.load_bookmark_failed, Toast.LENGTH_LONG).show();
			}
        }

	}
}
