/*
 * Robolectric tests of the settings page, the expiry alarm and the database upgrade. The settings
 * page is reached by moving MainActivity's pager to page 3 and idling the looper; the colour grid,
 * status figures and two outgoing intents are checked there. Ingredients and recipes are seeded
 * through DataHelper. The alarm is fired through the shadow AlarmManager, and its notification's
 * intent starts MainActivity. The upgrade tests first write an old-layout database by hand, which
 * DataHelper must then open and upgrade.
 */
package com.soltera.bakernote;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;
import com.soltera.bakernote.db.Recipe;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsAlarmUpgradeTest {
	/**
	 * Application context used for preferences, DAOs and system services.
	 */
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Stores an ingredient of weight 1000 bought on IngredientsJobsTest.day(0) with the given
	 * expiry string, which may be empty.
	 */
	void ingred(String name, double price, String exp) {
		Ingredients i = new Ingredients();
		i.name = name; i.weight = 1000; i.price = price; i.buyDate = IngredientsJobsTest.day(0); i.expDate = exp;
		new DataHelper(app).getIngredientsDao().create(i);
	}

	/**
	 * Moves to page 3, idles 200 ms so that page is built, and returns its root view.
	 */
	static View settings(MainActivity m) {
		m.viewPager.setCurrentItem(3);
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		return m.pagerAdapter.getItem(3).getView();
	}

	/**
	 * Looks up the platform's action_bar_container view by resource name and reads its private
	 * mBackground field by reflection, expecting a ColorDrawable that holds the bar colour.
	 */
	static int bar(android.app.Activity a) {
		View c = a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_bar_container", "id", "android"));
		return ((ColorDrawable) ReflectionHelpers.getField(c, "mBackground")).getColor();
	}

	int colour(int res) {
		return app.getResources().getColor(res);
	}

	/**
	 * Clears preferences first so the test starts from the default colour. Picking grid position 2
	 * is expected to tint the status bar with green300 and the action bar and title strip with
	 * green. A new MainActivity and a different activity must then come up in the same colours,
	 * showing that the choice is stored.
	 */
	@Test
	public void colourStyleChangesBarsAndStays() {
		app.getSharedPreferences(Global.SP_NAME, 0).edit().clear().commit();
		MainActivity m = IngredientsJobsTest.main();
		GridView grid = (GridView) settings(m).findViewById(R.id.gvColor);
		grid.performItemClick(null, 2, 0);

		assertEquals(colour(R.drawable.green300), m.getWindow().getStatusBarColor());
		assertEquals(colour(R.drawable.green), bar(m));
		assertEquals(colour(R.drawable.green),
				((ColorDrawable) m.findViewById(R.id.pager_title_strip).getBackground()).getColor());

		MainActivity again = IngredientsJobsTest.main();
		assertEquals(colour(R.drawable.green),
				((ColorDrawable) again.findViewById(R.id.pager_title_strip).getBackground()).getColor());
		SettingIngredientsActivity other = Robolectric.buildActivity(SettingIngredientsActivity.class).setup().get();
		assertEquals(colour(R.drawable.green300), other.getWindow().getStatusBarColor());
		assertEquals(colour(R.drawable.green), bar(other));
	}

	/**
	 * Two recipes costing 36 and 14 are expected to total 50; stock priced 60 and 30 totals 90.
	 */
	@Test
	public void statusReportShowsCountAndCosts() {
		for (int cost : new int[] { 36, 14 }) {
			Recipe r = new Recipe();
			r.name = "R" + cost;
			r.cost = cost;
			new DataHelper(app).getRecipeDao().create(r);
		}
		ingred("Flour", 60, "");
		ingred("Milk", 30, "");
		View v = settings(IngredientsJobsTest.main());

		assertEquals("2", RecipeJobsTest.text(v, R.id.tvNumRecipe));
		assertEquals("50 $", RecipeJobsTest.text(v, R.id.tvRecipeCost));
		assertEquals("90 $", RecipeJobsTest.text(v, R.id.tvStockCost));
	}

	/**
	 * Rating opens the Play Store page for the app's package; contact wraps an ACTION_SEND of type
	 * message/rfc822 in a chooser.
	 */
	@Test
	public void rateAndContactButtonsSendIntents() {
		MainActivity m = IngredientsJobsTest.main();
		View v = settings(m);

		v.findViewById(R.id.btnGooglePlay).performClick();
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.soltera.bakernote", play.getDataString());

		v.findViewById(R.id.btnEMail).performClick();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
	}

	/**
	 * Boot is expected to schedule an alarm repeating daily. Firing it must post exactly one
	 * notification, for Milk, which expires in one day, and none for Eggs (a day past), Flour (no
	 * date) or Butter (two days away). The notification's intent must open MainActivity on page 1.
	 */
	@Test
	public void bootSchedulesAlarmWhichNotifiesExpiringIngredient() throws Exception {
		ingred("Eggs", 25, IngredientsJobsTest.day(-1));
		ingred("Flour", 60, "");
		ingred("Milk", 30, IngredientsJobsTest.day(1));
		ingred("Butter", 40, IngredientsJobsTest.day(2));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Milk "));

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		MainActivity m = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertEquals(1, m.viewPager.getCurrentItem());
	}

	/**
	 * Writes bakernote.db with the old table layout, appending the extra column definitions to
	 * each CREATE TABLE. It seeds one flour row and one bread recipe and stamps the given version,
	 * so DataHelper sees an older database and upgrades it on open.
	 */
	void oldDb(int version, String ingredCols, String recipeCols) {
		SQLiteDatabase db = app.openOrCreateDatabase("bakernote.db", 0, null);
		db.execSQL("CREATE TABLE Ingredients (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, unit INTEGER,"
				+ " weight DOUBLE, price DOUBLE, calories DOUBLE, buy_date TEXT" + ingredCols + ")");
		db.execSQL("CREATE TABLE Recipe (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, review TEXT,"
				+ " formula TEXT, calo DOUBLE, cost DOUBLE, div INTEGER, photo_name TEXT, date TEXT" + recipeCols + ")");
		db.execSQL("INSERT INTO Ingredients (name, unit, weight, price, calories, buy_date) VALUES ('Flour', 0, 1000, 60, 364, '2015/01/02')");
		db.execSQL("INSERT INTO Recipe (name, calo, cost, div) VALUES ('Bread', 1820, 30, 4)");
		db.setVersion(version);
		db.close();
	}

	/**
	 * From version 7, rows keep their values, the added columns read as null or false, and the
	 * stored version becomes 13.
	 */
	@Test
	public void upgradeFromVersion7KeepsRowsAndAddsColumns() {
		oldDb(7, "", "");
		DataHelper helper = new DataHelper(app);
		Recipe r = helper.getRecipeDao().queryForAll().get(0);
		assertEquals("Bread", r.name);
		assertEquals(4, r.div);
		assertNull(r.procJSONStr);
		assertFalse(r.hasShared);
		Ingredients flour = helper.getIngredientsDao().queryForAll().get(0);
		assertEquals("Flour", flour.name);
		assertNull(flour.expDate);
		assertEquals(13, helper.getReadableDatabase().getVersion());
	}

	/**
	 * At version 12 the exp_date column already exists with a default; the upgrade must keep that
	 * value and the single recipe.
	 */
	@Test
	public void upgradeFromVersion12KeepsExistingShelfLife() {
		oldDb(12, ", exp_date TEXT DEFAULT '2015/02/03'", ", process TEXT, has_shared BOOLEAN");
		DataHelper helper = new DataHelper(app);
		assertEquals("2015/02/03", helper.getIngredientsDao().queryForAll().get(0).expDate);
		assertEquals(1, helper.getRecipeDao().countOf());
	}
}
