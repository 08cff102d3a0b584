/*
 * Builds the settings screen, where the user picks a color style, opens the store page or a mail
 * chooser, signs in and posts through FB, and backs up or restores every recipe and ingredient.
 * Export writes all Recipe and Ingredients rows into one package file under Global.APP_DIR and
 * then hands upload to GoogleDriveManager; onUploadComplete deletes that file. Import asks
 * GoogleDriveManager for DOWNLOAD mode, and when onDownloadComplete fires it reads the file with
 * importPKG and deletes it. FB sign-in results come back as messages on the static postHdl, which
 * updates the fragment passed in msg.obj.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;
import com.soltera.bakernote.db.Recipe;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Acts as the grid's item listener, the shared click listener for the export, import and publish
 * buttons, and the callback target that GoogleDriveManager is given in init.
 */
public class SettingsFragment extends Fragment implements 
    AdapterView.OnItemClickListener,
    View.OnClickListener,
    GoogleDriveManager.GoogleDriveListener
{
	private static final String TAG = SettingsFragment.class.getSimpleName();
	private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.soltera.bakernote";
    GridView gvColor;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		gvColor = (GridView)rootView.findViewById(R.id.gvColor);
	    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Grid position i maps to Global.ArrColorStyle[i]. onItemClick relies on this to store the
		// position as the style index.
		for(int i=0;i<Global.ArrColorStyle.length;i++)
		{
		    Map<String, Object> item = new HashMap<String, Object>();
		    item.put("image", Global.ArrColorStyle[i]);
		    items.add(item);
		}
	    // SimpleAdapter copies each map's "image" value into the ivColor view of one color_item
	    // cell, so the grid shows one cell per style.
	    SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, R.layout.color_item, new String[] {"image"},	new int[] {R.id.ivColor});
	    gvColor.setAdapter(adapter);	    
		gvColor.setOnItemClickListener(this);
		
		rootView.findViewById(R.id.btnGooglePlay).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(GOOGLE_PLAY_URL));
	    		startActivity(intent);
			}			
		});

		rootView.findViewById(R.id.btnEMail).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	Intent emailIntent = new Intent(Intent.ACTION_SEND);   
		    	emailIntent.setType("message/rfc822");  
		    	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				try {
		    	    startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
			    } 
			    catch (ActivityNotFoundException ex) {
			        Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			    }
			}			
		});
		
		rootView.findViewById(R.id.btnFBLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Button)v).setText(R.string.wait);
		        // The button shows the wait text until postHdl either hides it on success or
		        // restores the login label on refusal or failure.
		        Global.GetFacebookInfo(getActivity(), SettingsFragment.this, SettingsFragment.postHdl);
			}			
		});
		
		// 檢查FB登入狀態
		SharedPreferences pref = getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
		// An empty default means a missing id counts as signed out; a saved id also names the
		// cached photo file "<id>.jpg" in APP_DIR.
		String fbId = pref.getString(Global.PREF_FB_ID, "");
		String fbName = pref.getString(Global.PREF_FB_NAME, "");
		if(fbId.length()>0)
		{
			ImageView ivUserPhoto = (ImageView)rootView.findViewById(R.id.ivUserPhoto);
			// decodeFile yields null when the photo is missing or unreadable, and then the image
			// view keeps its layout image.
			Bitmap bm = BitmapFactory.decodeFile(Global.APP_DIR+"/"+fbId+".jpg");
			if(bm!=null)
			{
				Bitmap userPhotoBM = Global.CreateRoundedUserPhoto(bm);
				ivUserPhoto.setImageBitmap(userPhotoBM);
			}
			TextView tvUserName = (TextView)rootView.findViewById(R.id.tvUserName);
			tvUserName.setText(fbName);
			rootView.findViewById(R.id.llSocialLogin).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.btnFBLogin).setVisibility(View.GONE); 
		}
		else
		{
			rootView.findViewById(R.id.btnFBLogin).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.llSocialLogin).setVisibility(View.GONE);
		}

		// These three buttons share this fragment's onClick, which tells them apart by view id.
		rootView.findViewById(R.id.btnExport).setOnClickListener(this);
		rootView.findViewById(R.id.btnImport).setOnClickListener(this);
		rootView.findViewById(R.id.btnFBPublish).setOnClickListener(this);
		
		// 現況報告
		DataHelper db = new DataHelper(getActivity());
		RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
		long recipeCount = recipeDB.countOf();
		// The sum is computed in SQL, and queryRawValue returns it as a long.
		long recipeCost = recipeDB.queryRawValue("SELECT SUM(cost) FROM Recipe");
        
	    ((TextView)rootView.findViewById(R.id.tvNumRecipe)).setText(String.valueOf(recipeCount));
	    ((TextView)rootView.findViewById(R.id.tvRecipeCost)).setText(String.valueOf(recipeCost)+" "+getString(R.string.dollar));

		RuntimeExceptionDao<Ingredients, Integer> ingredientsDB = db.getIngredientsDao();
		long stockCost = ingredientsDB.queryRawValue("SELECT SUM(price) FROM Ingredients");
	    ((TextView)rootView.findViewById(R.id.tvStockCost)).setText(String.valueOf(stockCost)+" "+getString(R.string.dollar));

	    return rootView;
	}

	 @Override		
	 @SuppressLint("NewApi")
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    ((MainActivity)getActivity()).changeColorStyle(position);
	    SharedPreferences pref = getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE);
	    // commit writes synchronously, so the chosen style is already stored when this returns.
	    pref.edit().putInt(Global.PREF_COLOR_STYLE, position).commit();
	 }

	 // FB登入結果更新畫面
	static Handler postHdl = new Handler(){
	     public void handleMessage(Message msg) {
	         if(msg.what==Global.HDL_FB_GET_PROFILE_OK) {
	        	 SettingsFragment me = (SettingsFragment)msg.obj;
	        	 // On success the profile area replaces the login button, and the name is read
	        	 // back from preferences, not from the message.
	        	 me.getView().findViewById(R.id.llSocialLogin).setVisibility(View.VISIBLE);
	        	 me.getView().findViewById(R.id.btnFBLogin).setVisibility(View.GONE);        	 
	        	// 顯示FB名字
	    		TextView tvUserName = (TextView)me.getView().findViewById(R.id.tvUserName);
				String username = me.getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE).getString(Global.PREF_FB_NAME, "");
				tvUserName.setText(username);
	         } else if(msg.what==Global.HDL_FB_NOT_ACCEPT) {
	        	 SettingsFragment me = (SettingsFragment)msg.obj;
	    		 Button btnFBLogin = (Button)me.getView().findViewById(R.id.btnFBLogin);
	    		 // A refused login restores the label that was replaced by the wait text when the
	    		 // button was pressed.
	    		 btnFBLogin.setText(R.string.fb_login);
	    	 } else if(msg.what==Global.HDL_FB_GET_PROFILE_FAIL) {
	        	 SettingsFragment me = (SettingsFragment)msg.obj;
	    		 Button btnFBLogin = (Button)me.getView().findViewById(R.id.btnFBLogin);
	    		 btnFBLogin.setText(R.string.fb_login);
	    	 }
	         else if (msg.what == Global.HDL_DOWNLOAD_OK) {
	        	 SettingsFragment me = (SettingsFragment)msg.obj;
	    		// 顯示FB照片
	     		String fbId = me.getActivity().getSharedPreferences(Global.SP_NAME, Context.MODE_PRIVATE).getString(Global.PREF_FB_ID, "");
	     		// The photo path uses the same "<id>.jpg" naming as onCreateView, so a completed
	     		// download becomes visible without rebuilding the view.
	     		Bitmap bm = BitmapFactory.decodeFile(Global.APP_DIR+"/"+fbId+".jpg");
	     		if(bm!=null)
	     		{
	     			bm = Global.CreateRoundedUserPhoto(bm);
	     			ImageView ivUserPhoto = (ImageView)me.getView().findViewById(R.id.ivUserPhoto);
	     			ivUserPhoto.setImageBitmap(bm);
	     		}
	         }
	     }
	 };

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnExport)
		{
			// 匯出
	    	AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());
	    	dlgBld.setTitle(R.string.app_name);
	    	dlgBld.setMessage(R.string.upload_alert);
	    	dlgBld.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Upload starts only after exportPKG has written the whole package; when it
					// returns false, only a toast is shown.
					if(exportPKG())
					{
						// 匯出Google DRIVE
						GoogleDriveManager.getInstance((MainActivity)getActivity()).init(GoogleDriveManager.Mode.UPLOAD, SettingsFragment.this);
					}
					else
						Toast.makeText(getActivity(), R.string.export_failed, Toast.LENGTH_LONG).show();
				}
	    	});
	    	dlgBld.setNegativeButton(android.R.string.cancel, null);
	    	dlgBld.show();			
		}
		else if(v.getId()==R.id.btnImport)
		{
			// 匯入
	    	AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());
	    	dlgBld.setTitle(R.string.app_name);
	    	dlgBld.setMessage(R.string.download_alert);
	    	dlgBld.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the download is started here; the records are read later, in
					// onDownloadComplete.
					GoogleDriveManager.getInstance((MainActivity)getActivity()).init(GoogleDriveManager.Mode.DOWNLOAD, SettingsFragment.this);
				}
	    	});
	    	dlgBld.setNegativeButton(android.R.string.cancel, null);
	    	dlgBld.show();
		}
		else if(v.getId()==R.id.btnFBPublish)
		{
	    	OnPublishListener onPublishListener = new OnPublishListener() {
	    	    @Override
	    	    public void onComplete(String postId) {
	    	        // The publish result is only logged, and the user gets no message.
	    	        Log.e(TAG, "POST OK");
	    	    }
	    	};
 
			Feed feed = new Feed.Builder()
				.setName(getString(R.string.app_name))
				.setDescription(getString(R.string.fb_publish_desc))
				.setPicture("http://static.example/BakerNote/fb-cover.png")
				.setLink(GOOGLE_PLAY_URL)
				.build();
	    	MainActivity.FBHandler.publish(feed, true, onPublishListener);
		}
	}

	/**
	 * Writes, in order, a UTF header, an int version, the recipe count and records, then the
	 * ingredient count and records; importPKG reads them back in exactly that order. It returns
	 * false on any IOException and true otherwise, and the wait dialog is dismissed on both paths.
	 */
	public boolean exportPKG() {
    	AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());
    	dlgBld.setTitle(R.string.app_name);
    	dlgBld.setMessage(R.string.wait_export);
    	AlertDialog dlg = dlgBld.show();
        try
        {
        	File exportFile = new File(Global.APP_DIR, Global.PKG_NAME);        	
        	// FileOutputStream truncates an existing package at this path, so each export starts
        	// from an empty file.
        	FileOutputStream fos = new FileOutputStream(exportFile);
        	DataOutputStream dos = new DataOutputStream(fos);
        	// importPKG reads this header and throws it away, so a package written under another
        	// locale's app name still imports.
        	dos.writeUTF(getString(R.string.app_name));	// HEADER
        	dos.writeInt(Global.PKG_VERSION);	// PKG VERSION
        	
        	DataHelper db = new DataHelper(getActivity());
    		RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
        	List<Recipe> recipeList = recipeDB.queryForAll();
        	// Each count comes before its records so the reader knows how many records to
        	// deserialize.
        	dos.writeInt(recipeList.size());        	
        	for(Recipe recipe : recipeList)
        	{
        		recipe.serialize(dos);
        	}

    		RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();
        	List<Ingredients> ingredList = ingredDB.queryForAll();
        	dos.writeInt(ingredList.size());
        	for(Ingredients ingred : ingredList)
        	{
        		ingred.serialize(dos);
        	}
        	
        	// Closing the DataOutputStream also flushes and closes the FileOutputStream under it.
        	dos.close();
        	Log.e(TAG, "EXPORT OK");
        }
        catch(IOException e)
        {
        	dlg.dismiss();
        	return false;
        }
        dlg.dismiss();
        return true;
	}
	
	/**
	 * Adds every record in the package to the database with create; the tables are not cleared
	 * first. A missing file raises FileNotFoundException, which the IOException handler turns into
	 * the import_failed toast.
	 */
	public void importPKG(){
		Log.e(TAG, "IMPORT PKG");
		try
        {	DataHelper db = new DataHelper(getActivity());
    		RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
    		RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();
        		
        	File importFile = new File(Global.APP_DIR, Global.PKG_NAME);        	
        	FileInputStream fis = new FileInputStream(importFile);
        	DataInputStream dis = new DataInputStream(fis);
        	dis.readUTF();	// HEADER
        	// The version is handed to each deserialize call so that records written by older
        	// layouts can be read.
        	int version = dis.readInt();	// VERSION
        	Log.e(TAG, "PKG VERSION:"+version);
        	// PKG_VERSION is the highest this reader knows, so any package marked above it is
        	// refused before records are read.
        	if(version>Global.PKG_VERSION)
        	{
    			Toast.makeText(getActivity(), R.string.import_failed_old_version, Toast.LENGTH_LONG).show();
        	}
        	else
        	{
	        	// 匯入食譜
	        	int numRecipes = dis.readInt();
	        	for(int i=0;i<numRecipes;i++)
	        	{
	        		try{
		        		Recipe recipe = new Recipe();
		        		recipe.deserialize(version, dis);	
		        		recipeDB.create(recipe);
	        		}
	        		catch(JSONException e) {
	        			// The whole record has been read, so the next one starts where the stream stands.
	        			Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
	        		}	  
	        	}
	        	// 匯入原料
	        	int numIngred = dis.readInt();
	        	// Ingredients have no per-record catch, so an IOException here ends the import in
	        	// the outer handler, and rows created before it stay in the database.
	        	for(int i=0;i<numIngred;i++)
	        	{
	        		Ingredients ingred = new Ingredients();	
	        		ingred.deserialize(version, dis);
	        		ingredDB.create(ingred);
	        	}	        	
	        	dis.close();
	        	Toast.makeText(getActivity(), getString(R.string.import_ok), Toast.LENGTH_LONG).show();

	        	Log.e(TAG, "IMPORT OK");
        	}
        }
        catch(IOException e)
        {
        	e.printStackTrace();
			Toast.makeText(getActivity(), R.string.import_failed, Toast.LENGTH_LONG).show();
        }
	}

	@Override
	public void onUploadComplete() {
		// 刪除PKG檔案
		File delFile = new File(Global.APP_DIR, Global.PKG_NAME);
		// The result of delete is ignored, so a missing file is not an error.
		delFile.delete();
	}
	
	@Override
	public void onDownloadComplete() {
		// 讀取PKG檔案
		importPKG();
		// 刪除PKG檔案
		File delFile = new File(Global.APP_DIR, Global.PKG_NAME);
		delFile.delete();		
	}
}
