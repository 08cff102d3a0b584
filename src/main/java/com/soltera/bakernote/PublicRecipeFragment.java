/*
 * Shows the newest public recipes in a pull-to-refresh list, caches them in shared preferences,
 * and opens a tapped recipe in PublicRecipeActivity. Each server call goes through HTTPFunction
 * with one of the action strings below, and the reply comes back as a broadcast that receiver
 * dispatches by action. receiver is registered in onResume and removed in onStop. onResume
 * rebuilds the list from the cached JSON, then asks for watch/favorite counts and for a fresh
 * newest list; pulling at the top or bottom requests the newest or an older page. recipeList is
 * the shared state: createListView refills it, and the receiver and onActivityResult change its
 * counts in place.
 */
package com.soltera.bakernote;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.soltera.bakernote.db.Recipe;
import com.soltera.bakernote.http.HTTPFunction;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles item taps, the adapter's button callback, and swipes at both ends of the list.
 */
public class PublicRecipeFragment extends Fragment 
	implements AdapterView.OnItemClickListener,
			   RecipeListAdapter.ButtonClickListener,
			   SwipyRefreshLayout.OnRefreshListener{
	private static final String TAG = PublicRecipeFragment.class.getSimpleName();
	/**
	 * Each action string is passed to HTTPFunction with a request and matched in receiver, so it
	 * names which reply a broadcast carries.
	 */
	public static final String HTTP_GET_NEWEST_LIST = "HTTP_GET_NEWEST_LIST";
	public static final String HTTP_GET_NEWEST_ID = "HTTP_GET_NEWEST_ID";
	public static final String HTTP_LOAD_MORE_LIST = "HTTP_LOAD_MORE_LIST";
	public static final String HTTP_GET_RECIPE_CONTENT = "HTTP_GET_RECIPE_CONTENT";
	public static final String HTTP_GET_WATCH_FAVORITE = "HTTP_GET_WATCH_FAVORITE";
	SwipyRefreshLayout refreshLayout;	
	PublicRecipeListAdapter adapter;
	ListView lvRecipes;
	/**
	 * Backs the adapter. createListView clears and refills this same object, so the adapter always
	 * reads the current contents.
	 */
	List<PublicRecipe> recipeList = new ArrayList<PublicRecipe>();
	/**
	 * Non-null and showing only while a recipe content request is pending; onItemClick, onResume
	 * and receiver all test isShowing before acting.
	 */
	ProgressDialog progDlg;
	// The public id of the recipe progDlg waits for.
	String loadingPubId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_public_recipe, container, false);
		
		refreshLayout = (SwipyRefreshLayout) rootView
                .findViewById(R.id.srl);
        // BOTH lets onRefresh tell a pull from the top, which reloads the newest list, from a pull
        // at the bottom, which loads older recipes.
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        refreshLayout.setOnRefreshListener(this);
        
		lvRecipes = (ListView) rootView.findViewById(R.id.lvPublicRecipe);
		lvRecipes.setOnItemClickListener(this);
		
		// load from sharedpreference
        SharedPreferences pref =  getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
        String recipesJSONStr = pref.getString(Global.PREF_NEWEST_PUBLIC_RECIPE_LIST, "");
        
        // With nothing cached the list starts empty, so the hints telling the user to pull are
        // shown; a non-empty newest-list reply hides them again.
        if(recipesJSONStr.length() == 0){
        	rootView.findViewById(R.id.tvPullDownInfo).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.tvPullUpInfo).setVisibility(View.VISIBLE);
        }        	
        
		return rootView;		
	}
	@Override
	public void onResume() {
		IntentFilter filter = new IntentFilter();		
		filter.addAction(HTTP_GET_NEWEST_LIST);
		filter.addAction(HTTP_LOAD_MORE_LIST);
		filter.addAction(HTTP_GET_NEWEST_ID);		
		filter.addAction(HTTP_GET_RECIPE_CONTENT);
		filter.addAction(HTTP_GET_WATCH_FAVORITE);
		// While the fragment is stopped the receiver is unregistered, so replies that arrive then
		// are not delivered.
		getActivity().registerReceiver(receiver, filter);
		// A content reply that came while the fragment was stopped found no receiver, so it is
		// asked for again.
		if(progDlg != null && progDlg.isShowing()){
			HTTPFunction.GetPublicRecipeContent(getActivity(), loadingPubId, HTTP_GET_RECIPE_CONTENT);
		}
		
		setHasOptionsMenu(true);
		
		//Refresh if you have some thing on local storage
        SharedPreferences pref =  getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
        String recipesJSONStr = pref.getString(Global.PREF_NEWEST_PUBLIC_RECIPE_LIST, "");
        if(recipesJSONStr.length() > 0){
        	try {
				JSONArray arrRecipes = new JSONArray(recipesJSONStr);
				JSONArray arrPubRecipeId = new JSONArray();
				// Ids are collected in list order. The watch/favorite reply is matched back to
				// recipeList by position, so this order must match the one createListView builds.
				for(int i=0;i<arrRecipes.length();i++){
					arrPubRecipeId.put(arrRecipes.getJSONObject(i).getString("id"));
				}
								
        		createListView(arrRecipes);  
        		
        		// Both requests go out after the cached list is on screen: one reply refreshes the
        		// counts and the other replaces the list.
        		HTTPFunction.GetWatchFavorite(getActivity(), arrPubRecipeId, HTTP_GET_WATCH_FAVORITE);
        		HTTPFunction.GetNewestPublicRecipe(getActivity(), HTTP_GET_NEWEST_LIST);
			} catch (JSONException e) {				
			}            	            				
        }        
		super.onResume();
	}
	@Override
	public void onStop() {
		try{
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, and that case is ignored.
			getActivity().unregisterReceiver(receiver);
		}catch(IllegalArgumentException e){
		}
		
		super.onStop();
	}	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    inflater.inflate(R.menu.public_recipe_menu, menu);	    
	    super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = false;
		switch(item.getItemId()){
		case R.id.action_goto_recipe_bookmark:
			// Opens the bookmark list; any other item goes to the default handling.
			Intent i = new Intent(getActivity(), BookmarkRecipeActivity.class);
			startActivity(i);
			rval = true;
			break;
		default:
			rval = super.onOptionsItemSelected(item);
			break;
		}
		return rval;
	}
	/**
	 * Branches on the broadcast action, and every branch reads the response text from
	 * EXTRA_HTTP_RESP.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(HTTP_GET_NEWEST_LIST)){
				// The spinner is stopped before parsing, so it also ends when the reply fails to
				// parse.
				refreshLayout.setRefreshing(false);
				// reload newest public recipe from the server
				String resp = intent.getStringExtra(HTTPFunction.EXTRA_HTTP_RESP);
				try {
					JSONObject json = new JSONObject(resp);
					boolean error = false;
					// A reply is used only if it has both status and list and its status is zero
					// or more; in every other case the same failure toast is shown.
					if(!json.has("status")){
						error = true;						
					}else if(!json.has("list")){
						error = true;
					}
					if(error){
						Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
					}else{
						if(json.getInt("status") < 0){
							Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
						}else{
							JSONArray arrRecipe = json.getJSONArray("list");  
							// An empty list leaves the current rows and the cache as they are.
							if(arrRecipe.length() == 0){
								Toast.makeText(getActivity(), R.string.no_more_public_recipe, Toast.LENGTH_LONG).show();								
							}else{
								// remove the refreshing information
				    			getView().findViewById(R.id.tvPullDownInfo).setVisibility(View.GONE);
				    			getView().findViewById(R.id.tvPullUpInfo).setVisibility(View.GONE);
				    			
				    			Log.e(TAG, "NEWEST:"+arrRecipe.toString());
        	            		// put into shared preference
        	    				SharedPreferences pref =  getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
        	    				// commit writes synchronously, so the next onResume reads this
        	    				// same array.
        	    				pref.edit().putString(Global.PREF_NEWEST_PUBLIC_RECIPE_LIST, arrRecipe.toString()).commit();
        	            		// refresh the list view                		
        	    				createListView(arrRecipe);				
							}
						}
					}
				} catch (JSONException e) {
					Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
				}																
			}else if(intent.getAction().equals(HTTP_LOAD_MORE_LIST)){
				try{
					// The spinner is stopped first, inside the try, so it ends even when parsing
					// fails.
					refreshLayout.setRefreshing(false);
					String resp = intent.getStringExtra(HTTPFunction.EXTRA_HTTP_RESP);
					JSONObject json = new JSONObject(resp);					
					boolean error = false;
					if(!json.has("status")){
						error = true;						
					}else if(!json.has("list")){
						error = true;
					}
					if(error){
						Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
					}else{
						if(json.getInt("status") < 0){
							Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
						}else{
							JSONArray arrRecipe = json.getJSONArray("list");  
							if(arrRecipe.length() == 0){
								Toast.makeText(getActivity(), R.string.no_more_public_recipe, Toast.LENGTH_LONG).show();								
							}else{
        	            		// Replaces recipeList with the older page instead of adding to it,
        	            		// and this page is not written to the cache.
        	            		createListView(arrRecipe);					
							}
						}
					}
				}catch(JSONException e){
					// A parse error here shows the generic JSON failure message rather than the
					// update-failed one.
					Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
				}				
			}else if(intent.getAction().equals(HTTP_GET_RECIPE_CONTENT)){
				// Shown by onItemClick and dismissed before parsing, so it closes on every
				// outcome. A second reply for a load already answered is dropped.
				if(progDlg == null || !progDlg.isShowing())
					return;
				progDlg.dismiss();
				try {					
					String resp = intent.getStringExtra(HTTPFunction.EXTRA_HTTP_RESP);
					JSONObject respJSON = new JSONObject(resp);
					
					boolean error = false;
					if(!respJSON.has("status")){
						error = true;						
					}else if(!respJSON.has("recipe_json")){
						error = true;
					}
					if(error){
						Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
					}else{
						if(respJSON.getInt("status") < 0){
							Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
						}else{														
							// Opening the recipe runs only after status and recipe_json have been
							// checked.
							Intent i = new Intent(getActivity(), PublicRecipeActivity.class);
							i.putExtra(PublicRecipeActivity.EXTRA_PUBLIC_RECIPE_JSON, resp);
							// The whole response goes to PublicRecipeActivity. onActivityResult
							// checks for the same request code.
							startActivityForResult(i, MainActivity.RESULT_PUBLIC_RECIPE);
						}
					}
				} catch (JSONException e) {
					Toast.makeText(getActivity(), R.string.update_newest_recipe_failed, Toast.LENGTH_LONG).show();
				}
			}else if(intent.getAction().equals(HTTP_GET_WATCH_FAVORITE)){
				// on ui
				String resp = intent.getStringExtra(HTTPFunction.EXTRA_HTTP_RESP);
				try {
					JSONObject respJSON = new JSONObject(resp);
					// A reply without status, a negative status, or a parse error leaves the
					// counts unchanged and shows nothing.
					if(!respJSON.has("status"))
						return;
					if(respJSON.getInt("status") >= 0){
						// {"status":1,"result":[{"watch":1,"favorite":0},{"watch":2,"favorite":1}]}
						JSONArray arrResult = respJSON.getJSONArray("result");
						// i walks arrResult in step with recipeList. For example, with recipeList
						// [A, B] and the sample above, A gets watch 1 and favorite 0, and B gets
						// watch 2 and favorite 1. optInt gives 0 for a missing key.
						int i=0;
						JSONArray arrPublicRecipes = new JSONArray();
						for(PublicRecipe pubRecipe:recipeList){
							pubRecipe.watch = arrResult.getJSONObject(i).optInt("watch");
							pubRecipe.favorite = arrResult.getJSONObject(i).optInt("favorite");
							
							arrPublicRecipes.put(pubRecipe._toJSONObject());
							i++;
						}
						adapter.notifyDataSetChanged();
						
						// update watch and favorite = put into shared preference
	    				SharedPreferences pref =  getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
	    				// The cache is rewritten from recipeList, so the new counts show on the
	    				// next onResume before the server answers.
	    				pref.edit().putString(Global.PREF_NEWEST_PUBLIC_RECIPE_LIST, arrPublicRecipes.toString()).commit();
					}
				} catch (JSONException e) {					
				}
			}
		}
	};
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent){
		// Counts are updated locally: the entry whose pubId matches PublicRecipeActivity.recipe
		// gets watch +1, plus favorite +1 when the result reports a favorite added. For example,
		// watch 5 and favorite 2 become 6 and 3. A null result intent raises only watch.
		if(requestCode == MainActivity.RESULT_PUBLIC_RECIPE){
			// increase the watch and increase the favorite if has 
			for(PublicRecipe pubRecipe:recipeList){
				if(pubRecipe.pubId.equals(PublicRecipeActivity.recipe.pubId)){
					pubRecipe.watch++;
					if(intent != null){
						boolean hasAddFavorite = intent.getBooleanExtra(PublicRecipeActivity.EXTRA_HAS_ADD_FAVORITE, false);
						if(hasAddFavorite){
							pubRecipe.favorite++;
						}
					}
					// The first matching pubId ends the search, so only one entry changes.
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * recipeList is cleared before parsing, so a malformed entry leaves it holding only the
	 * entries before that one.
	 */
	private void createListView(JSONArray arrRecipes) throws JSONException{
		recipeList.clear();
		for(int i=0;i<arrRecipes.length();i++){
			PublicRecipe pr = new PublicRecipe();
			pr._fromJSONObject(arrRecipes.getJSONObject(i));
			recipeList.add(pr);
		}	
		// true turns on the watch/favorite block in each row.
		adapter = new PublicRecipeListAdapter(getActivity(), PublicRecipeFragment.this, recipeList, true);
		lvRecipes.setAdapter(adapter);	
	}
	/**
	 * Adds the public listing metadata to Recipe; its six JSON keys are the ones in the server
	 * list and the ones written to the cache.
	 */
	static class PublicRecipe extends Recipe{
		// meta data
		String pubId;
		String fbId;
		String userName;
		String recipeName;
		int watch;
		int favorite;

		/**
		 * Every key is required: getString or getInt throws JSONException when one is missing, and
		 * that aborts createListView.
		 */
		public void _fromJSONObject(JSONObject json) throws JSONException{
			pubId 	   = json.getString("id");
			fbId	   = json.getString("fb_id");
			userName   = json.getString("username");
			recipeName = json.getString("recipe_name");
			watch	   = json.getInt("watch");
			favorite   = json.getInt("favorite");
		}
		/**
		 * Writes the same six keys that _fromJSONObject reads, so an entry round-trips through the
		 * cache.
		 */
		public JSONObject _toJSONObject() throws JSONException{
			JSONObject json = new JSONObject();
			json.put("id", pubId);
			json.put("fb_id", fbId);
			json.put("username", userName);
			json.put("recipe_name", recipeName);
			json.put("watch", watch);
			json.put("favorite", favorite);
			return json;
		}
		/**
		 * Starts from the inherited toJSONObject and adds the listing keys. A put that throws
		 * skips the keys after it, and the JSON text is still returned.
		 */
		public String toString(){
			JSONObject json = toJSONObject();
			try {
				json.put("id", pubId);
				json.put("fb_id", fbId);
				json.put("username", userName);
				json.put("recipe_name", recipeName);
				json.put("watch", watch);
				json.put("favorite", favorite);
			} catch (JSONException e) {			
			}
			return json.toString();
		}		
	}
	@Override
	public void onClick(int position) {
		
	}
	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		if(direction == SwipyRefreshLayoutDirection.BOTTOM){
			// load more ...
			// get the miniest(last) id ready to load more
			if(recipeList.size() == 0){
				refreshLayout.setRefreshing(false);
				return;
			}
			// For example, a last pubId of "120" sends "119". Integer.valueOf throws
			// NumberFormatException if pubId is not a decimal integer.
			int lastId = Integer.valueOf(recipeList.get(recipeList.size()-1).pubId);
			HTTPFunction.GetPublicRecipeLoadMore(getActivity(), ""+(lastId-1), HTTP_LOAD_MORE_LIST);
		}else if(direction == SwipyRefreshLayoutDirection.TOP){
			// reload newest ...
			HTTPFunction.GetNewestPublicRecipe(getActivity(), HTTP_GET_NEWEST_LIST);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap while a recipe loads is ignored, so one dialog and one request stand.
		if(progDlg != null && progDlg.isShowing())
			return;
		// The HTTP_GET_RECIPE_CONTENT branch of receiver dismisses this dialog.
		progDlg = ProgressDialog.show(getActivity(), 
                getString(R.string.app_name), 
                getString(R.string.wait));
		
		PublicRecipe pubRecipe = recipeList.get(position);
		// Kept so onResume can send the same request again if the reply was missed.
		loadingPubId = pubRecipe.pubId;
		
		HTTPFunction.GetPublicRecipeContent(getActivity(), pubRecipe.pubId, HTTP_GET_RECIPE_CONTENT);
	}	
}
