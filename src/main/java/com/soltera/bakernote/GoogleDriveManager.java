/*
 * Backs up and restores one package file, Global.PKG_NAME in Global.APP_DIR, through the Google
 * Drive Android API. A caller gets the shared instance and calls init with UPLOAD or DOWNLOAD,
 * which builds and connects a new GoogleApiClient. onConnected then shows a progress dialog and
 * queues a message whose handler branches on the stored mode. Upload streams the local file into
 * new DriveContents on a worker thread and creates it in the Drive root. Download queries by
 * title, picks the newest match, resolves its resource id and copies the contents over the local
 * file in an async task. mode, listener, progDlg and googleApiClient are shared by every callback;
 * each ending path dismisses the dialog, and a finished transfer also disconnects and clears the
 * client.
 */
package com.soltera.bakernote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDriveManager
{
	private static final String TAG = "GoogleDriveManager";
	
	/**
	 * Created lazily by getInstance and held statically, so it outlives any single activity passed
	 * to it.
	 */
	static GoogleDriveManager singleton;
	
	/*** CONST ***/
	static final int RESULT_CODE_RESOL = 1;
	
	MainActivity activity;
	GoogleApiClient googleApiClient;
	/**
	 * Set by init and read once the connection completes; INIT, set by the constructor, makes
	 * onConnected and the handler do nothing beyond logging.
	 */
	Mode mode;
	/**
	 * Created in onConnected for UPLOAD or DOWNLOAD; the callbacks use it without a null check, so
	 * they must only run after onConnected has set it.
	 */
	ProgressDialog progDlg;
	GoogleDriveListener listener;
	
	public enum Mode
	{
		INIT,
		UPLOAD,
		DOWNLOAD;
	}
	
	public interface GoogleDriveListener
	{
		void onUploadComplete();
		void onDownloadComplete();
	}
	
	public GoogleDriveManager(MainActivity act)
	{
		activity = act;
		mode = Mode.INIT;
	}
	
	/**
	 * Starts a transfer: stores the mode and listener, tears down any earlier client so only one
	 * is live, and builds a client with file and app-folder scopes whose connection callbacks go
	 * to the activity. Nothing further happens until the connection result arrives, and init must
	 * be called again for each transfer because the finishing callbacks null the client.
	 */
	public void init(Mode m, GoogleDriveListener listener)
	{
		mode = m;
		this.listener = listener;
		
		if (googleApiClient != null)
		{
			googleApiClient.disconnect();
			googleApiClient = null;
		}
		
		googleApiClient = new GoogleApiClient.Builder(activity)
			.addApi(Drive.API)   
	        .addScope(Drive.SCOPE_FILE)
	        .addScope(Drive.SCOPE_APPFOLDER)
	        .addConnectionCallbacks(activity)
	        .addOnConnectionFailedListener(activity)
	        .build();
		
        googleApiClient.connect();
        Log.e(TAG, "connect to google api client");
	}
	
	/**
	 * Runs the mode-specific first step after connecting; the message is queued, so when sent from
	 * the thread owning this handler it runs after onConnected has finished creating progDlg.
	 */
	final Handler onGoogleServiceConnHdl = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (mode == Mode.UPLOAD)
			{
				Handler delayHdl = new Handler();
				// Upload waits three seconds before requesting new DriveContents, while download
				// starts its query at once.
				delayHdl.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(driveContentsCallback);
						
					}
				}, 3000);		
			}
			else if (mode == Mode.DOWNLOAD)
			{
				queryPkgDriveId();
			}
		}
	};
	
	 /**
	  * Second upload step: on success the contents go to a worker thread so file I/O stays off the
	  * callback thread; on failure the dialog closes with an export error and the client stays
	  * connected.
	  */
	 private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>()
	 {
		 @Override
		 public void onResult(DriveApi.DriveContentsResult result)
		 {
			 if (!result.getStatus().isSuccess()) 
			 {
	             progDlg.dismiss();
	             Toast.makeText(activity, activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
	             return;
	         }
	         
			 final DriveContents driveContents = result.getDriveContents();
			 Thread t = new Thread()
			 {
				@Override
				public void run()
				{
					File file = new File(Global.APP_DIR, Global.PKG_NAME);
				     long fileSize = file.length();
				     // One progress step per 1% of the file. Example: a 250,000-byte file gives
				     // 2,500, so the bar advances after the third 1024-byte read (3,072 > 2,500)
				     // and the counter restarts at zero, dropping the 572-byte excess. Files under
				     // 100 bytes give 0 and advance on every read.
				     long onePercentSize = fileSize / 100;
				     int accumulateSize = 0;
				     
					// Copy the package file to the drive contents.
					OutputStream outputStream = driveContents.getOutputStream();
					try (FileInputStream fis = new FileInputStream(file))
					{
						 byte[] buf = new byte[1024];
						 int read;
						 
						 while ((read = fis.read(buf)) > 0)
						 {
						     outputStream.write(buf, 0, read);
						     accumulateSize += read;
						     if (accumulateSize > onePercentSize)
						     {
						    	 progDlg.incrementProgressBy(1);
						    	 accumulateSize = 0;
						     }						     
						 }
						 
					    outputStream.close();
					    // Forces the bar full, since the dropped remainders leave fewer than 100
					    // increments.
					    progDlg.setProgress(100);
					}
					catch (IOException e)
					{
						// A read or write error discards the contents and ends before any Drive
						// file is created; the client stays connected.
						driveContents.discard(googleApiClient);
						progDlg.dismiss();
						// toasts must be shown from the UI thread
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity, activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
					
				  // The Drive file is titled with the package name so the download query by title
				  // can find it, and the MIME type marks it as opaque binary.
				  MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
					    .setTitle(Global.PKG_NAME)
					    .setMimeType("application/octet-stream")
					    .build();
					
					// Create the file in the root folder of the drive.
					Drive.DriveApi.getRootFolder(googleApiClient)
					        .createFile(googleApiClient, metadataChangeSet, driveContents)
					        .setResultCallback(fileCallback);
				}
			 };
			 t.start();
		 }
	 };
	 
	 /**
	  * Last upload step: always closes the dialog and disconnects, then toasts, and notifies the
	  * listener only on success.
	  */
	 private final ResultCallback<DriveFolder.DriveFileResult> fileCallback = new
	    ResultCallback<DriveFolder.DriveFileResult>()
	 {
	         @Override
	         public void onResult(final DriveFolder.DriveFileResult result)
	         {
	        		progDlg.dismiss();
	        		googleApiClient.disconnect();
	         	googleApiClient = null;
	         	
	         	if (!result.getStatus().isSuccess())
	        		{
	        			Toast.makeText(activity, activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		{
	        			Toast.makeText(activity, R.string.export_ok, Toast.LENGTH_SHORT).show();
	        			listener.onUploadComplete();
	        		}
	         }
	 };
	 
	 /**
	  * First download step: searches Drive for files titled exactly with the package name;
	  * repeated uploads can leave several matches, resolved in metadataCallback.
	  */
	 private void queryPkgDriveId()
	 {
		Query query = new Query.Builder()
	    .addFilter(Filters.eq(SearchableField.TITLE, Global.PKG_NAME))
	    .build();
		Drive.DriveApi.query(googleApiClient, query).setResultCallback(metadataCallback);
	 }
	 
	 private final ResultCallback<DriveApi.MetadataBufferResult> metadataCallback = new
	 	ResultCallback<DriveApi.MetadataBufferResult>()
	 {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result)
		{
			if (!result.getStatus().isSuccess())
			{
				progDlg.dismiss();
				Toast.makeText(activity, activity.getString(R.string.import_failed), Toast.LENGTH_LONG).show();
				return;
			}
			MetadataBuffer mr = result.getMetadataBuffer();
			// No match: reports the missing file name and frees the buffer.
			if (mr.getCount() == 0)
				 {
	            	  progDlg.dismiss();
	            	  Toast.makeText(activity, 
	            			  activity.getString(R.string.import_file_not_found)+ Global.PKG_NAME, 
	            			  Toast.LENGTH_LONG).show();
	            	  mr.release();
				 }
	             else
	             {
	            	 // find newest one
	            	 Metadata newestMeta = null;
	            	 for (Metadata meta : mr)
	            	 {
	            		 if (newestMeta == null)
	            		 {
	            			 newestMeta = meta;
	            		 }
	            		 else
	            		 {
	            			 // Keeps the match with the latest creation time; on equal times the
	            			 // earlier entry in the buffer wins because the comparison is strict.
	            			 if (meta.getCreatedDate().getTime() > newestMeta.getCreatedDate().getTime())
	            			 {
	            				 newestMeta = meta;
	            			 }
	            		 }
	            	 }
	            	 
	                DriveId id = newestMeta.getDriveId();
	                String resId = id.getResourceId();
	                // The id and resource id are read from newestMeta before the buffer is
	                // released.
	                mr.release();
	                Log.e(TAG, "retrieveContent:" + resId);
	                // A null resource id ends the download with the not-found message; otherwise
	                // the id is resolved again through fetchDriveId.
	                if (resId != null)
	                {
	                	Drive.DriveApi.fetchDriveId(googleApiClient, resId).setResultCallback(idCallback);
	                }
	                else
	                {
	                	  progDlg.dismiss();
		            	  Toast.makeText(activity, 
		            			  activity.getString(R.string.import_file_not_found)+ Global.PKG_NAME, 
		            			  Toast.LENGTH_LONG).show();
	                }
	             }
		}
	 };
	 
	 /**
	  * Third download step: a resolved DriveId starts the background copy; without one the dialog
	  * closes with an import failure.
	  */
	 private final ResultCallback<DriveApi.DriveIdResult> idCallback =
			 new ResultCallback<DriveApi.DriveIdResult>()
			 {
		        @Override
		        public void onResult(final DriveApi.DriveIdResult result)
		        {
			         if (result.getDriveId() != null) 
			         {
			        	 new RetrieveDriveFileContentsAsyncTask(activity)
			                     .execute(result.getDriveId());
			         } 
			         else 
			         {
			        	 progDlg.dismiss();
			        	 Toast.makeText(activity, activity.getString(R.string.import_failed), Toast.LENGTH_LONG).show();
			         }
		        }
			 };
	
	private final class RetrieveDriveFileContentsAsyncTask
	             extends ApiClientAsyncTask<DriveId, Boolean, Boolean>
	{

	       public RetrieveDriveFileContentsAsyncTask(Context context)
	       {
	             super(context);
	       }

	       @Override
	       protected Boolean doInBackgroundConnected(DriveId... params)
	       {
	             // Runs off the UI thread, so it can block on await while the file opens
	             // read-only.
	             DriveFile file = Drive.DriveApi.getFile(getGoogleApiClient(), params[0]);
	             DriveApi.DriveContentsResult driveContentsResult =
	                         file.open(getGoogleApiClient(), DriveFile.MODE_READ_ONLY, null).await();
	             
	             if (!driveContentsResult.getStatus().isSuccess()) 
	             {
	                         return false;
	             }
	             
	             File pkg = new File(Global.APP_DIR, Global.PKG_NAME);
	             DriveContents driveContents = driveContentsResult.getDriveContents();
	             InputStream inputStream = driveContents.getInputStream();
	             byte[] buf = new byte[1024];
	             int read;
	             
	             // Overwrites the local package file in 1024-byte chunks; an I/O error discards
	             // the contents and returns false.
	             try (FileOutputStream fos = new FileOutputStream(pkg))
	             {
	            	 while ((read = inputStream.read(buf)) > 0)
	            	 {
	            		 fos.write(buf, 0, read);
	            	 }
	             }
	             catch (IOException e)
	             {
	            	 driveContents.discard(getGoogleApiClient());
	            	 return false;
	             }
	             
	             // The contents are released after a successful copy too, so both outcomes discard
	             // them.
	             driveContents.discard(getGoogleApiClient());
	             return true;
	       }
	       

	       @Override
	       protected void onPostExecute(Boolean isSuccess)
	       {
	    	   super.onPostExecute(isSuccess);
	    	   
	    	   // Runs on the UI thread and ends the download whatever the result: closes the
	    	   // dialog and drops the client before reporting.
	    	   progDlg.dismiss();
	    	   googleApiClient.disconnect();
	           	googleApiClient = null;
	    	   
	    	   // null when the client could not connect
	    	   if (isSuccess == null || !isSuccess)
	    	   {
	    		   Toast.makeText(activity, activity.getString(R.string.import_failed), Toast.LENGTH_LONG).show();
	    	   }
	    	   else
	    	   {
	    		   listener.onDownloadComplete();
	    	   }
	       }
	}
	
    /**
     * Returns the shared manager, creating it on first use and rebinding activity on every call so
     * dialogs and toasts attach to the caller's activity.
     */
    public static GoogleDriveManager getInstance(MainActivity act)
	{
		if (singleton == null)
		{
			singleton = new GoogleDriveManager(act);
		}
		
		singleton.activity = act;
		
		return singleton;
	}
    
    /**
     * Handles the return from a connection-resolution screen started with RESULT_CODE_RESOL: only
     * RESULT_OK retries connect on the existing client, and other codes or results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode)
    {
    	switch (requestCode)
		{
			case RESULT_CODE_RESOL:
				if (resultCode == Activity.RESULT_OK)
				{
					googleApiClient.connect();
				}
				break;
		}
    }

    /**
     * Only logs; no dialog was opened yet, and no resolution is started here.
     */
    public void onConnectionFailed(ConnectionResult result)
    {
        // Called whenever the API client fails to connect.
        Log.e(TAG, "GoogleApiClient connection failed: " + result.toString());
    }
    
    /**
     * Queues the mode step, then opens the dialog: a 0-100 horizontal bar for upload that the
     * worker thread advances, or a spinner-style wait dialog for download.
     */
    public void onConnected(Bundle connectionHint)
    {
        Log.e(TAG, "GoogleApiClient connection ok");
        
        onGoogleServiceConnHdl.sendEmptyMessage(0);
        
        // connection callback
        if (mode == Mode.UPLOAD)
        {
	        progDlg = new ProgressDialog(activity);
	        progDlg.setTitle(R.string.upload);
	        progDlg.setMessage(activity.getString(R.string.wait));
	        progDlg.setMax(100);
	        progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progDlg.show();
        }
        else if (mode == Mode.DOWNLOAD)
        {
        	progDlg = ProgressDialog.show(activity, activity.getString(R.string.wait), activity.getString(R.string.wait));
        	progDlg.show();
        }

    }
    
    public void onConnectionSuspended(int cause)
    {
        Log.e(TAG, "GoogleApiClient connection suspended");
    }

}
