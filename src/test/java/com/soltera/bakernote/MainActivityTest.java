/*
 * A single Robolectric test of MainActivity's start: with colour style 2 saved it checks the four
 * pager pages, the green title strip, status bar and bar, the dialog shown, and the alarm and push
 * registration service the activity schedules.
 */
package com.soltera.bakernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;

import com.soltera.bakernote.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsFourPagesInSavedStyleAndSchedulesWork() {
		Context app = RuntimeEnvironment.getApplication();
		// Style 2 is saved before the activity is built, since the colours are read right after
		// setup.
		app.getSharedPreferences(Global.SP_NAME, 0).edit().putInt(Global.PREF_COLOR_STYLE, 2).commit();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Public recipe", pager.getAdapter().getPageTitle(2));
		int green = app.getResources().getColor(R.drawable.green);
		assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.pager_title_strip).getBackground()).getColor());
		assertEquals(app.getResources().getColor(R.drawable.green300), activity.getWindow().getStatusBarColor());
		assertEquals(green, SettingsAlarmUpgradeTest.bar(activity));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The next alarm is set to wake the device at a wall-clock time.
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.getNextScheduledAlarm().type);
		assertEquals(RegistrationIntentService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		// a result that comes back to a restarted process, before onResume
		MainActivity.FBHandler = null;
		// This activity is only created and started, never resumed, and FBHandler was cleared, so
		// the non-null check below shows that onActivityResult gets a handler without onResume
		// having run.
		Robolectric.buildActivity(MainActivity.class).create().start().get().onActivityResult(64206, Activity.RESULT_CANCELED, null);
		assertNotNull(MainActivity.FBHandler);
	}
}
