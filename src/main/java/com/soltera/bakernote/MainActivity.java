/*
 * Hosts the app's main screen: a pager of fragments with a title strip tinted from the saved
 * colour style, and an options menu that opens the recipe editor, the ingredient editor or a
 * search dialog. Creating the screen also configures the Facebook library, shows a one-time notice
 * tracked in shared preferences, starts the registration service when Google Play services is
 * available, and re-arms a daily broadcast to AlarmReceiver. The class also acts as the connection
 * callback for a Google API client and passes connections and resolution results on to
 * GoogleDriveManager. FBHandler is a static field that is rebound to this activity in onResume and
 * in onActivityResult.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.soltera.bakernote.gcm.RegistrationIntentService;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.io.File;
import java.util.Calendar;

public class MainActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	CustomPagerAdapter pagerAdapter;
	ViewPager viewPager;

	/**
	 * Permissions handed to the Facebook configuration built in onCreate.
	 */
	Permission[] permissions = new Permission[] {  
	        Permission.USER_PHOTOS,  
	        Permission.EMAIL,  
	        Permission.PUBLISH_ACTION
	    };  
	
	/**
	 * Static and shared across the app; each call to SimpleFacebook.getInstance(this) in this
	 * class rebinds it to the current activity.
	 */
	public static SimpleFacebook FBHandler;
	
	/**
	 * Request codes used by this class; only RESULT_CODE_RESOL is checked in onActivityResult,
	 * where matching results go on to the Drive manager.
	 */
	final static int RESULT_PUBLIC_RECIPE = 2;
    final static int RESULT_PLAY_SERVICES_RESOLUTION = 3;
	final static int RESULT_CODE_RESOL = 1; 
    static final String TAG = MainActivity.class.getSimpleName();
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Log.e(TAG, "version:" + Build.VERSION.SDK_INT);
		// From Android M onward the app directory becomes the app's private data directory; on
		// older versions Global.APP_DIR keeps the value it already has. mkdirs does nothing when
		// the directory already exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { Global.APP_DIR = new File(getApplicationInfo().dataDir); }
		Global.APP_DIR.mkdirs();
		
	    pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), this);
	    viewPager = (ViewPager) findViewById(R.id.pager);
	    viewPager.setAdapter(pagerAdapter);
	    
	    // A launch whose action is ACTION_OVER_SHELF_LIFE opens on the second page (index 1)
	    // instead of the first; the null checks cover launches that have no intent action.
	    if (getIntent() != null && getIntent().getAction() != null 
	    		&& getIntent().getAction().equals(Global.ACTION_OVER_SHELF_LIFE)) {
	    	viewPager.setCurrentItem(1);
	    }
	    
	    SharedPreferences pref = getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
	    // Index 0 is used when no style has been saved. This call must come after the pager is set
	    // up, because changeColorStyle looks up the title strip inside the pager.
	    changeColorStyle(pref.getInt(Global.PREF_COLOR_STYLE, 0));

		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
	    .setAppId(getString(R.string.fb_app_id))
	    .setNamespace("com.soltera.bakernote")
	    .setPermissions(permissions)
	    .build();
		// The configuration is set before onResume runs, which is where SimpleFacebook.getInstance
		// is first called.
		SimpleFacebook.setConfiguration(configuration);

	    // The notice is shown only while this flag is false, and the flag is set right after the
	    // dialog appears, so the notice shows once until the preferences are cleared. commit
	    // writes synchronously, so the flag is stored before onCreate continues.
	    boolean hasTutorial = pref.getBoolean("PREF_VC5_UPDATE_TUTORIAL11", false);
	    if (!hasTutorial) {
			AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);
			dlgBld.setTitle(R.string.update_tutorial_title);
			dlgBld.setMessage(R.string.update_tutorial_desc3);
			dlgBld.setPositiveButton(android.R.string.ok, null);
			dlgBld.show();
			pref.edit().putBoolean("PREF_VC5_UPDATE_TUTORIAL11", true).commit();
	    }

        // Registration starts only when checkPlayServices reports SUCCESS; otherwise it is skipped
        // until the next onCreate.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }	    
        
        // Cancelling a matching PendingIntent first (same receiver, request code 0, no extras)
        // means each onCreate replaces the previous schedule instead of adding another one.
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);
        // The first alarm fires one day from now, then about daily, because inexact alarms may be
        // batched by the system.
        Calendar now = Calendar.getInstance();
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis()+AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pending);
	}
	
	@Override
	public void onResume() {
		// Rebinds the shared handler every time this activity comes back to the foreground.
		FBHandler = SimpleFacebook.getInstance(this);
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Each handled item returns true to consume the event; any other id falls through to
	        // the default handling.
	        case R.id.action_new_recipe:
	        	openNewCookBookActivity();
	            return true;
	        case R.id.action_new_ingredients:
	        	openNewIngredientsActivity();
	            return true;
	        case R.id.action_search_recipes:
	        	searchRecipes();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    	// Every result is passed to the Facebook handler first. Only RESULT_CODE_RESOL results,
    	// which come from the resolution started in onConnectionFailed, also go to the Drive
    	// manager. A result can come before onResume, so the handler is bound here as well.
    	FBHandler = SimpleFacebook.getInstance(this);
    	FBHandler.onActivityResult(requestCode, responseCode, intent);

        if (requestCode == RESULT_CODE_RESOL) {
            Log.e(TAG, "onActivityResult()");
        	GoogleDriveManager.getInstance(this).onActivityResult(requestCode, responseCode);
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }
	
	private void openNewIngredientsActivity() {
		Intent i = new Intent(this, SettingIngredientsActivity.class);
		startActivity(i);
	}
	
	private void openNewCookBookActivity() {
		Intent i = new Intent(this, SettingRecipeActivity.class);
		startActivity(i);
	}
	
	/**
	 * The dialog is built in code: one EditText in a vertical LinearLayout with 32-pixel margins,
	 * since setMargins takes pixels rather than dp.
	 */
	private void searchRecipes() {
		
		AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);
		dlgBld.setTitle(R.string.search);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(32, 32, 32, 32);
		final EditText tvSearch = new EditText(this);
		tvSearch.setHint(R.string.search_hint);
		layout.addView(tvSearch, params);
		dlgBld.setView(layout);
		dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	String searchText = tvSearch.getText().toString();
            	// Empty input just closes the dialog; the text is not trimmed, so input made only
            	// of spaces still starts a search.
            	if (searchText.length() == 0) return;
            	Intent i = new Intent(MainActivity.this, SearchResultActivity.class);
        		i.putExtra(SearchResultActivity.EXTRA_SEARCH_TEXT, searchText);
        		startActivity(i);
            }
        });
		dlgBld.setNegativeButton(android.R.string.cancel, null);
		dlgBld.show();		
	}
	
	/**
	 * idx selects matching entries in both Global.ArrColorStatusStyle and Global.ArrColorStyle, so
	 * it must be valid for both arrays. The status bar is tinted only on Lollipop or later, where
	 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for
	 * setStatusBarColor to take effect.
	 */
	@SuppressLint("NewApi")
	protected void changeColorStyle(int idx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(Global.ArrColorStatusStyle[idx]));
		} 
		
		// The strip is searched inside viewPager, so onCreate must assign the pager before calling
		// this method.
		PagerTitleStrip pts = (PagerTitleStrip) viewPager.findViewById(R.id.pager_title_strip);
		pts.setBackgroundResource(Global.ArrColorStyle[idx]);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Global.ArrColorStyle[idx])));
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
        // Called whenever the API client fails to connect.
        Log.e(TAG, "GoogleApiClient connection failed: " + result.toString());
        // A resolvable failure is started with RESULT_CODE_RESOL so its outcome reaches
        // onActivityResult and then the Drive manager; the method returns there and shows no error
        // dialog.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, RESULT_CODE_RESOL);
            } catch (IntentSender.SendIntentException e) {
            }
            return;
        }
	
        // Show a localized error dialog.
        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        Log.e(TAG, "GoogleApiClient connection ok");
		// Passes the connection hint to the Drive manager obtained for this context.
		GoogleDriveManager.getInstance(this).onConnected(connectionHint);
	}

	@Override
	public void onConnectionSuspended(int cause) {
        Log.e(TAG, "GoogleApiClient connection suspended");
	}

    /**
     * Returns true only on ConnectionResult.SUCCESS. For an error the user can fix, a dialog is
     * shown with request code RESULT_PLAY_SERVICES_RESOLUTION; otherwise only a log line is
     * written. In both cases false is returned at once, without waiting for the dialog.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, RESULT_PLAY_SERVICES_RESOLUTION).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }    
}
