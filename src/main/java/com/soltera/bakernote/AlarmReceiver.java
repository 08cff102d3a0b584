/*
 * Keeps a once-a-day shelf-life check running and performs that check. A boot-completed broadcast
 * schedules an inexact daily repeating alarm that targets this same receiver. Every other
 * delivery, including that alarm, runs the check: it scans all stored ingredients and posts a
 * single notification for the first one that `Global.CheckExpDateBefore` flags.
 */
package com.soltera.bakernote;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        //Only need to reset alarm after boot completed
        if(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
        	AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        	Intent i = new Intent(context, AlarmReceiver.class);
    		// Request code 0 and no flags, so after each boot the same explicit intent to this
    		// receiver gets a matching PendingIntent.
    		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, 0);
    		
    		// The first run comes one full day after boot, not at boot. RTC_WAKEUP can wake the
    		// device, and "inexact" lets the system batch the alarm.
    		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pending);
        	
        }else{
        	// Any intent that is not boot-completed lands here, including a null intent or one
        	// with no action.
        	final DataHelper db = new DataHelper(context);
    		final RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();
    		List<Ingredients> ingredList = ingredDB.queryForAll();
    		for(Ingredients ingred: ingredList){
    			// Only the first matching ingredient is reported, because the break below ends the
    			// loop. With three expired items, one notification names the first one that
    			// `queryForAll` returned.
    			if(Global.CheckExpDateBefore(ingred.expDate)){
    				String msg = ingred.name + " "+ context.getString(R.string.over_shelf_life_alert);
    				NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	        			.setSmallIcon(R.drawable.logo_notification)
	        			.setContentTitle(context.getString(R.string.app_name))
	        			.setContentText(msg)
	        			.setAutoCancel(true);
    	    			
    				Intent resultIntent = new Intent(context, MainActivity.class);
	        		// CLEAR_TOP reuses a running MainActivity and drops the activities above it.
	        		// The action tells the launched activity that it was opened from this alert.
	        		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		resultIntent.setAction(Global.ACTION_OVER_SHELF_LIFE);
	        		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
    				builder.setContentIntent(resultPendingIntent);
    				// A fixed id of 0 means each new alert replaces the previous one, so at most
    				// one is on screen.
    				notifyMgr.notify(0, builder.build());
    				
    				break;
    			}
    		}	
        }
    }

}
