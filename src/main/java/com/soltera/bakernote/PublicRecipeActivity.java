/*
 * Shows one public recipe passed in as JSON, with a collapsible cover photo, watch and favorite
 * counts, a bookmark button, and a two-page pager for the main details and the process steps.
 * onCreate parses the extra into the static recipe, starts the cover download, switches to
 * bookmark mode if a matching bookmark file exists in Global.APP_DIR, and asks the server for
 * fresh counts. The reply comes back as a broadcast, and httpReceiver receives it only between
 * onResume and onPause; it updates the counts and, in bookmark mode, rewrites the saved bookmark
 * file. Bookmarking saves the recipe text, copies the cover and thumbnail files, and reports the
 * change to the caller through setResult.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltera.bakernote.http.HTTPFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicRecipeActivity extends FragmentActivity {
	private static final String TAG = "PublicRecipeActivity";
	public static final String ARG_USERNAME = "ARG_USERNAME";
	public static final String EXTRA_PUBLIC_RECIPE_JSON = "EXTRA_PUBLIC_RECIPE_JSON";
	public static final String EXTRA_HAS_ADD_FAVORITE = "EXTRA_HAS_ADD_FAVORITE";
	
	/**
	 * Broadcast action for the watch and favorite reply; it is passed to GetWatchFavorite and
	 * matched in httpReceiver.
	 */
	public static final String HTTP_GET_WATCH_FAVORITE = "PublicRecipeActivity.HTTP_GET_WATCH_FAVORITE";	
	BroadcastReceiver httpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals(HTTP_GET_WATCH_FAVORITE)) {
				String resp = intent.getStringExtra(HTTPFunction.EXTRA_HTTP_RESP);
				try {
					JSONObject respJSON = new JSONObject(resp);
					// A reply with no status, or with a negative status, is dropped and the counts
					// stay as they were.
					if (!respJSON.has("status") || (respJSON.getInt("status")<0)) return;
					JSONArray arrResult = respJSON.getJSONArray("result");
					// An empty result array keeps the earlier counts, but they are still redrawn.
					if (arrResult.length()>0) {
						recipe.watch = arrResult.getJSONObject(0).getInt("watch");
						recipe.favorite = arrResult.getJSONObject(0).getInt("favorite");
					}
					tvWatch.setText(String.valueOf(recipe.watch));
					tvFavorite.setText(String.valueOf(recipe.favorite));
				} catch (JSONException e) {
					Toast.makeText(ctx, R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
				}
				
				// This block also runs after a JSON failure, so a bookmarked recipe is rewritten
				// with whatever counts it holds. The file name bookmark-recipe-<pubId> follows the
				// same pattern that onCreate scans for.
				if (bookmarkMode) {
					String pubRecipeStr = recipe.toString();
					try (FileOutputStream fos = new FileOutputStream(new File(Global.APP_DIR, "bookmark-recipe-"+recipe.pubId))) {
						fos.write(pubRecipeStr.getBytes());
					} catch (IOException e) {
					}
				}
			}
		}	
	};
	
	ImageView ivPhoto;
	/**
	 * Together with originPhotoHeight, this lets the toggle restore the photo area to the height
	 * it measured just before collapsing.
	 */
	boolean isShowPhoto = true;
	boolean hasAddFavorite = false;
	/**
	 * Becomes true once a bookmark file exists for this recipe, either found at startup or created
	 * by the bookmark button; while true, each counts reply rewrites that file.
	 */
	boolean bookmarkMode = false;
	int originPhotoHeight = 0;
    TextView tvFavorite;
    TextView tvWatch;
    /**
     * Static, so it holds the recipe of the most recently created screen.
     */
    static PublicRecipeFragment.PublicRecipe recipe;
    String pubRecipeId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_recipe);
		
		findViewById(R.id.btnTogglePhoto).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Collapsing records the measured height first and then shrinks the area to the
				// button's height plus 48 pixels; for example, a 96-pixel button gives a 144-pixel
				// area.
				if (isShowPhoto) {
					isShowPhoto = false;
					ivPhoto.setVisibility(View.INVISIBLE);
					RelativeLayout rlPhoto = (RelativeLayout) findViewById(R.id.rlPhoto);
					originPhotoHeight = rlPhoto.getMeasuredHeight();
					rlPhoto.getLayoutParams().height = v.getHeight() + 48;
					rlPhoto.requestLayout();
					ImageButton btn = (ImageButton) v;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down_white_36dp));
					LinearLayout llWatchFavorite = (LinearLayout) findViewById(R.id.llWatchFavorite);
					llWatchFavorite.setVisibility(View.GONE);
				} else {
					isShowPhoto = true;
					ivPhoto.setVisibility(View.VISIBLE);
					RelativeLayout rlPhoto = (RelativeLayout) findViewById(R.id.rlPhoto);
					rlPhoto.getLayoutParams().height = originPhotoHeight;
					rlPhoto.requestLayout();
					ImageButton btn = (ImageButton) v;
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_up_white_36dp));
					LinearLayout llWatchFavorite = (LinearLayout) findViewById(R.id.llWatchFavorite);
					llWatchFavorite.setVisibility(View.VISIBLE);
				}
			}
		});
		
		findViewById(R.id.btnAddBookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recipe text is written first, then the cover and thumbnail files are copied.
				// An IOException from any of these steps skips all the UI changes and shows the
				// failure toast, and any files already written stay on disk.
				String pubRecipeStr = recipe.toString();
				try {
					try (FileOutputStream fos = new FileOutputStream(new File(Global.APP_DIR, "bookmark-recipe-"+recipe.pubId))) {
						fos.write(pubRecipeStr.getBytes());
					}
					
					// The cover comes from the shared public-recipe-cover file, which is where the
					// recipe_json branch in onCreate downloads it. If public-thumb-<pubId> is
					// missing, FileInputStream throws and the failure toast is shown.
					Global.CopyFile(new FileInputStream(new File(Global.APP_DIR, "public-recipe-cover")),
									new FileOutputStream(new File(Global.APP_DIR, "bookmark-cover-"+recipe.pubId)));
					Global.CopyFile(new FileInputStream(new File(Global.APP_DIR, "public-thumb-"+recipe.pubId)),
									new FileOutputStream(new File(Global.APP_DIR, "bookmark-thumb-"+recipe.pubId)));

					ImageButton btnAddBookmark = (ImageButton) v;
					btnAddBookmark.setImageResource(R.drawable.ic_bookmark_green_24dp);
					btnAddBookmark.setBackgroundColor(Color.TRANSPARENT);
					// Now bookmarked, as if it had been when the screen opened.
					btnAddBookmark.setEnabled(false);
					bookmarkMode = true;
					
					// The displayed count goes up by one locally, while recipe.favorite itself
					// stays the same until the next counts reply.
					tvFavorite.setText(String.valueOf(recipe.favorite+1));
					HTTPFunction.AddFavorite(PublicRecipeActivity.this, recipe.pubId, null);
		        	
					// Tells the caller through EXTRA_HAS_ADD_FAVORITE that a favorite was added.
					Intent resultIntent = new Intent();
					resultIntent.putExtra(EXTRA_HAS_ADD_FAVORITE, true);
					setResult(RESULT_OK, resultIntent);
					Toast.makeText(PublicRecipeActivity.this, R.string.added_bookmark, Toast.LENGTH_LONG).show();

				} catch (IOException e) {
					Toast.makeText(PublicRecipeActivity.this, R.string.save_public_recipe_failed, Toast.LENGTH_LONG).show();
				}			
			}
		});

		try {
			String jsonStr = getIntent().getStringExtra(EXTRA_PUBLIC_RECIPE_JSON);
			JSONObject pubRecipeJSON = new JSONObject(jsonStr);
			pubRecipeId = pubRecipeJSON.getString("id");
			ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
			recipe = new PublicRecipeFragment.PublicRecipe();
			recipe._fromJSONObject(pubRecipeJSON);
			// When a recipe_json field is present, the recipe body is parsed from that nested
			// string and the cover is cached in the shared public-recipe-cover file. Without it,
			// the recipe is read from the top-level object and the cover is cached under the
			// per-recipe bookmark-cover name.
			if (pubRecipeJSON.has("recipe_json")) {
				recipe.fromJSONObject(new JSONObject(pubRecipeJSON.getString("recipe_json")));
				DownloadManager.fetchDrawableOnThread("public/cover-"+pubRecipeId, "public-recipe-cover", ivPhoto, R.drawable.photo_bg, false, true, this);
			} else {
				recipe.fromJSONObject(pubRecipeJSON);
				DownloadManager.fetchDrawableOnThread("public/cover-"+pubRecipeId, "bookmark-cover-"+pubRecipeId, ivPhoto, R.drawable.photo_bg, false, false, this);
			}
		} catch (JSONException e) {
			// Setup goes on after this toast, with whatever recipe fields were filled before the
			// failure.
			Toast.makeText(this, R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
		}
		
	    CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), this);
	    ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
	    viewPager.setAdapter(pagerAdapter);    
	    
	    SharedPreferences pref = getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
	    
		PagerTitleStrip pts = (PagerTitleStrip) viewPager.findViewById(R.id.pager_title_strip);
		// The index must be within Global.ArrColorStyle.
		int colorStyleIdx = pref.getInt(Global.PREF_COLOR_STYLE, 0);
		pts.setBackgroundResource(Global.ArrColorStyle[colorStyleIdx]);
		
		// Bookmark files are named bookmark-recipe-<pubId>, and the id is the text after the last
		// hyphen, so bookmark-recipe-123 gives 123.
		String[] bookmarkFiles = Global.APP_DIR.list(new FilenameFilter() {
			@Override
			public boolean accept(File file, String filename) {
				return filename.startsWith("bookmark-recipe-");
			}
		});
		for (String filename: bookmarkFiles) {
			String pubRecipeId = filename.substring(filename.lastIndexOf("-")+1);
			if (pubRecipeId.equals(this.pubRecipeId)) {
				ImageButton btnAddBookmark = (ImageButton) findViewById(R.id.btnAddBookmark);
				btnAddBookmark.setImageResource(R.drawable.ic_bookmark_green_24dp);
				btnAddBookmark.setBackgroundColor(Color.TRANSPARENT);
				btnAddBookmark.setEnabled(false);
				bookmarkMode = true;
				break;
			}
		}
		
	    // Counts from the passed JSON are shown first and are replaced when the GetWatchFavorite
	    // reply reaches httpReceiver.
	    tvWatch = (TextView) findViewById(R.id.tvWatch);
		tvWatch.setText(String.valueOf(recipe.watch));
	    tvFavorite = (TextView) findViewById(R.id.tvFavorite);
	    tvFavorite.setText(String.valueOf(recipe.favorite));
		// The request takes an array of ids; here it holds only this recipe's id.
		JSONArray arrPubRecipeId = new JSONArray(); arrPubRecipeId.put(pubRecipeId);
		HTTPFunction.GetWatchFavorite(this, arrPubRecipeId,HTTP_GET_WATCH_FAVORITE);

		changeColorStyle();
	}
	
	@Override
	public void onResume() {
		// The receiver is registered only while the screen is resumed, so a reply that arrives
		// while the screen is paused is not received.
		IntentFilter filter = new IntentFilter();
		filter.addAction(HTTP_GET_WATCH_FAVORITE);
		registerReceiver(httpReceiver, filter);
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(httpReceiver);
		super.onPause();
	}
	
    /**
     * Reads the saved style index from preferences instead of taking it as a parameter, then tints
     * the status bar (Lollipop or later), the action bar and the photo area with the matching
     * colours.
     */
    @SuppressLint("NewApi")
	protected void changeColorStyle() {
		SharedPreferences pref = getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
		int idx = pref.getInt(Global.PREF_COLOR_STYLE, 0);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(Global.ArrColorStatusStyle[idx]));
		} 
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Global.ArrColorStyle[idx])));
		
		findViewById(R.id.rlPhoto).setBackground(new ColorDrawable(getResources().getColor(Global.ArrColorStyle[idx])));
	}

	/**
	 * Fixed two-page adapter: main details first, then process steps. The fragments are created
	 * once per adapter and returned by position, and the page count comes from titles, so titles
	 * and fragments must stay the same length.
	 */
	public class CustomPagerAdapter extends FragmentStatePagerAdapter {
	    String[] titles = null;
	    
	    Fragment[] fragments = {
	    	new PublicRecipeMainFragment(),
	    	new PublicRecipeProcessFragment()
	    };
	    
	    public CustomPagerAdapter(FragmentManager fm, Context ctx) {
	        super(fm);
	        
	        titles = new String[] {
	    		ctx.getString(R.string.setting_recipe_main),
	    		ctx.getString(R.string.setting_recipe_process)
	    	};
	    }

	    @Override
	    public Fragment getItem(int i) {
	    	return fragments[i];
	    }

	    @Override
	    public int getCount() {
	        return titles.length;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        return titles[position];
	    }
	}
}
