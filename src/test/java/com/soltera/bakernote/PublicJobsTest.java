/*
 * Robolectric tests that run the app's network features against an AppServer reached through the
 * HTTP proxy properties, then check both the screens and the server's records: tokens, broadcasts,
 * stored files, and watch and favourite counts. Helpers put recipes in the local database or on
 * the server and drive the pages by touches, clicks and dialog OKs. They wait by polling the main
 * looper while background tasks run on real threads. Where a test must control the order of
 * replies, it routes AsyncTasks into a list with ShadowPausedAsyncTask.overrideExecutor and runs
 * them one by one. Facebook login is steered by the simplefb.* system properties.
 */
package com.soltera.bakernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Recipe;
import com.soltera.bakernote.gcm.RegistrationIntentService;
import com.soltera.bakernote.http.HTTPFunction;
import com.soltera.bakernote.stubserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Push registration, sharing, public recipes, bookmarks and Facebook, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicJobsTest {
	AppServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = AppServer.startAsProxy();
		app = RuntimeEnvironment.getApplication();
		// Photos and bookmark files live under APP_DIR, so it is pointed at the app's data folder
		// and created before any recipe is written.
		Global.APP_DIR = new File(app.getApplicationInfo().dataDir);
		Global.APP_DIR.mkdirs();
		pref().edit().putBoolean("PREF_VC5_UPDATE_TUTORIAL11", true).commit();
		// With no simplefb.id set, a Facebook login does not complete unless a test sets one.
		System.clearProperty("simplefb.id");
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared after every test so later tests don't send their requests to this stopped
		// server's port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	SharedPreferences pref() {
		return app.getSharedPreferences(Global.SP_NAME, 0);
	}

	/** Stops the server; the app's requests then meet a closed port. */
	void serverDown() {
		String port = System.getProperty("http.proxyPort");
		server.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(Global.APP_DIR, name).toPath());
	}

	/** A saved recipe as SettingRecipeActivity stores it, with cover 48 and thumb 24 px wide. */
	Recipe recipe(String name, String photo) throws Exception {
		Recipe r = new Recipe();
		r.name = name;
		r.review = "good";
		r.div = 2;
		r.calories = 700;
		r.cost = 30;
		r.formulaJSONStr = "[{\"ingred_id\":-1,\"ingred_name\":\"Flour\",\"qty\":200,\"cost\":30,\"calo\":700,\"unit\":0}]";
		r.procJSONStr = "[{\"proc_content\":\"Mix\"},{\"proc_content\":\"Bake\"}]";
		r.date = Global.GetDateText();
		r.photoName = photo;
		if (photo != null) {
			// The cover is 48 px and the thumb 24 px wide, so a shown bitmap's width tells which
			// of the two was loaded.
			Files.write(new File(Global.APP_DIR, "cover-" + photo + ".jpg").toPath(), RecipeJobsTest.jpeg(48, 16));
			Files.write(new File(Global.APP_DIR, "thumb-" + photo + ".jpg").toPath(), RecipeJobsTest.jpeg(24, 16));
		}
		new DataHelper(app).getRecipeDao().create(r);
		return r;
	}

	/** A recipe on the server with its cover and thumb, as a share leaves it. */
	int publicRecipe(String name) throws Exception {
		return publicRecipe(name, true);
	}

	/** Without steps: as shared by a version of the app that had none. */
	int publicRecipe(String name, boolean steps) throws Exception {
		// The JSON comes from a recipe saved locally with photo p, which leaves that row and its
		// files in the app too; the server then gets the cover and thumb under the id addRecipe
		// returns.
		JSONObject json = recipe(name, "p").toJSONObject();
		if (!steps) json.remove(Recipe.PROCESS);
		// The server records the recipe as shared by user 7 named Bob, the name the rows show.
		int id = server.addRecipe("7", "Bob", name, json.toString());
		server.putFile("cover-" + id, RecipeJobsTest.jpeg(48, 16));
		server.putFile("thumb-" + id, RecipeJobsTest.jpeg(24, 16));
		return id;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier c) throws Exception {
		// Polls up to 2000 times, running the main looper and sleeping 10 ms between checks, so a
		// wait ends after about 20 s of real time. The condition is asserted once more so a
		// timeout fails the test.
		for (int i = 0; i < 2000 && !c.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(c.getAsBoolean());
	}

	static MainActivity start(ActivityController<MainActivity> c, int page) {
		((ViewPager) c.setup().get().findViewById(R.id.pager)).setCurrentItem(page);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return c.get();
	}

	static MainActivity start(int page) {
		return start(Robolectric.buildActivity(MainActivity.class), page);
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String toast() {
		// String.valueOf turns a missing toast into "null", so the equals checks never meet a
		// null.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Drags down (dy > 0) or up on the pull-to-refresh layout. */
	static void drag(View v, int dy) {
		// The gesture starts at y 300 and ends dy below or above it: a positive dy pulls down for
		// the newest recipes, and a negative one pushes up for older ones.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
	}

	static void share(ListView lv, int row) {
		lv.getChildAt(row).findViewById(R.id.ivShare).performClick();
	}

	static int width(View iv) {
		// -1 means no bitmap yet, so waits on a width keep polling until an image has loaded.
		return !(((ImageView) iv).getDrawable() instanceof BitmapDrawable) ? -1
				: ((BitmapDrawable) ((ImageView) iv).getDrawable()).getBitmap().getWidth();
	}

	static String row(ListView lv, int i) {
		return texts(lv.getChildAt(i));
	}

	/** The shown texts of a view tree, each followed by "|". */
	static String texts(View v) {
		// Only shown TextViews count, so hidden labels never appear in the row strings the tests
		// compare.
		String s = v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	static PublicRecipeFragment publicPage(MainActivity main) {
		return (PublicRecipeFragment) main.pagerAdapter.getItem(2);
	}

	/** Taps a public row and opens the PublicRecipeActivity it starts; waits for its cover. */
	static ActivityController<PublicRecipeActivity> open(MainActivity main, int row) throws Exception {
		ListView lv = publicPage(main).lvRecipes;
		lv.performItemClick(lv.getChildAt(row), row, row);
		// The row click starts its activity only after background work, so the start is waited for
		// before the activity is built.
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ActivityController<PublicRecipeActivity> c = Robolectric.buildActivity(PublicRecipeActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// 48 is the cover's width, so this waits until the cover, not the thumb, is shown.
		waitFor(() -> width(c.get().findViewById(R.id.ivPhoto)) == 48);
		return c;
	}

	/** Presses back on it and hands its result to the main screen. */
	static void back(MainActivity main, ActivityController<PublicRecipeActivity> c) {
		c.get().onBackPressed();
		Intent request = new Intent(main, PublicRecipeActivity.class);
		// The result code and intent that back set are handed to the main activity by hand, as if
		// PublicRecipeActivity had finished and returned them.
		shadowOf(main).receiveResult(request, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		idle();
	}

	@Test
	public void startRegistersPushToken() throws Exception {
		MainActivity main = start(0);
		Intent service = shadowOf(main).getNextStartedService();
		// Runs the service the activity started, then waits for the token to reach the server.
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
		waitFor(() -> server.tokens().size() == 1);
		// The token sent equals what InstanceID returns for the package with the GCM scope, and
		// the sent flag is set.
		assertEquals(InstanceID.getInstance(app).getToken(app.getPackageName(), "GCM"), server.tokens().get(0));
		assertTrue(pref().getBoolean(Global.PREF_SENT_TOKEN_TO_SERVER, false));
	}

	@Test
	public void shareRecipeFromListAndSearchResult() throws Exception {
		recipe("Cake", "p1");
		recipe("Plain", null);
		recipe("Bread", "p2");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class);
		ListView lv = ((CookBookFragment) start(mc, 0).pagerAdapter.getItem(0)).lvRecipes;
		// Rows are newest first: row 0 is Bread, row 1 is Plain without a photo, and row 2 is
		// Cake.
		share(lv, 1);
		// A recipe without a photo is refused with a toast and no dialog.
		assertEquals(app.getString(R.string.no_photo_alert), toast());
		share(lv, 2);
		ok();
		// Without a Facebook id in the preferences, confirming the share ends in the
		// need_social_login_alert dialog instead of an upload.
		assertEquals(app.getString(R.string.need_social_login_alert), ((TextView) ShadowAlertDialog
				.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

		pref().edit().putString(Global.PREF_FB_ID, "42").putString(Global.PREF_FB_NAME, "Ann").commit();
		share(lv, 2);
		ok();
		// With Ann logged in the upload goes through; the server numbers its first recipe 1 and
		// stores thumb-1 and cover-1.
		waitFor(() -> server.broadcasts().size() == 1 && server.hasFile("thumb-1"));
		assertEquals(app.getString(R.string.upload_recipe_ok), toast());
		assertEquals("Cake", server.broadcasts().get(0)[1]);
		assertEquals("Ann", server.broadcasts().get(0)[0]);
		// A shared row's share icon loses its click listener, so the recipe can't be shared twice.
		waitFor(() -> server.hasFile("cover-1") && !lv.getChildAt(2).findViewById(R.id.ivShare).hasOnClickListeners());
		assertTrue(Arrays.equals(read("cover-p1.jpg"), server.fileBytes("cover-1")));
		assertTrue(Arrays.equals(read("thumb-p1.jpg"), server.fileBytes("thumb-1")));
		assertTrue(new DataHelper(app).getRecipeDao().queryForId(1).hasShared);

		// With the server down the share fails with a toast, and Bread, id 3, stays unshared.
		serverDown();
		share(lv, 0);
		ok();
		waitFor(() -> app.getString(R.string.upload_recipe_failed).equals(toast()));
		assertFalse(new DataHelper(app).getRecipeDao().queryForId(3).hasShared);

		// A new server numbers from 1 again, so Bread's upload is checked as recipe 1.
		server = AppServer.startAsProxy();
		mc.pause().stop();
		// The search for "Bre" matches only Bread, the one recipe not yet shared.
		SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent(app, SearchResultActivity.class).putExtra("EXTRA_SEARCH_TEXT", "Bre")).setup().get();
		share((ListView) search.findViewById(R.id.lvRecipe), 0);
		ok();
		waitFor(() -> server.broadcasts().size() == 1 && server.hasFile("cover-1") && server.hasFile("thumb-1"));
		assertEquals("Bread", server.broadcasts().get(0)[1]);
		assertTrue(new DataHelper(app).getRecipeDao().queryForId(3).hasShared);
		// the server's replies stay inside the app
		for (Intent reply : shadowOf(app).getBroadcastIntents()) assertEquals(app.getPackageName(), reply.getPackage());
	}

	@Test
	public void shareReplyForARecipeDeletedMeanwhileChangesNothing() throws Exception {
		recipe("Cake", "p1");
		pref().edit().putString(Global.PREF_FB_ID, "42").putString(Global.PREF_FB_NAME, "Ann").commit();
		ListView lv = ((CookBookFragment) start(0).pagerAdapter.getItem(0)).lvRecipes;
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTasks now go into this list instead of running, so the test decides when the
		// share's reply arrives.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		share(lv, 0);
		ok();
		// The recipe is deleted by a long click and OK while its share still waits in the list.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		ok();
		// Running the share after the delete queues no further task, and the deleted row does not
		// come back.
		tasks.remove(0).run();
		idle();
		assertTrue(tasks.isEmpty());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void browsePublicRecipesPagesAndFailures() throws Exception {
		MainActivity main = start(2);
		PublicRecipeFragment pf = publicPage(main);
		// With nothing loaded the pull-down hint shows, and pulling against an empty server gives
		// the no-more toast.
		assertTrue(pf.getView().findViewById(R.id.tvPullDownInfo).isShown());
		drag(pf.refreshLayout, 300);
		waitFor(() -> app.getString(R.string.no_more_public_recipe).equals(toast()));

		for (int i = 1; i <= 12; i++) publicRecipe("R" + i);
		drag(pf.refreshLayout, 300);
		// The server has 12 recipes but the page holds 10, newest first, R12 down to R3.
		waitFor(() -> pf.recipeList.size() == 10);
		assertFalse(pf.getView().findViewById(R.id.tvPullDownInfo).isShown());
		// The newest list is cached in the preferences.
		assertTrue(pref().getString(Global.PREF_NEWEST_PUBLIC_RECIPE_LIST, "").contains("R12"));
		ListView lv = pf.lvRecipes;
		// Row text is the name, the user, then the watch and favourite counts, both 0 here.
		assertEquals("R12|Bob|0|0|", row(lv, 0));
		// Waits for the row image to load; the downloaded thumb is also saved as public-thumb-12.
		waitFor(() -> width(lv.getChildAt(0).findViewById(R.id.ivPhoto)) == 360);
		assertTrue(Arrays.equals(RecipeJobsTest.jpeg(24, 16), read("public-thumb-12")));

		// Scrolling to the last row and pushing up loads the older page, which replaces the list
		// with R2 and R1.
		lv.setSelection(9);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		drag(pf.refreshLayout, -300);
		waitFor(() -> pf.recipeList.size() == 2);
		assertEquals("R2|Bob|0|0|", row(lv, 0));
		assertEquals("R1|Bob|0|0|", row(lv, 1));
		// A second push up finds nothing older.
		drag(pf.refreshLayout, -300);
		waitFor(() -> app.getString(R.string.no_more_public_recipe).equals(toast()));

		serverDown();
		// A failed refresh shows its toast and keeps the two recipes already listed.
		drag(pf.refreshLayout, 300);
		waitFor(() -> app.getString(R.string.update_newest_recipe_failed).equals(toast()));
		assertEquals(2, pf.recipeList.size());
	}

	@Test
	public void cachedListGetsFreshCountsByPosition() throws Exception {
		// The ids are kept because the cached list below names B first and A second by them.
		int a = publicRecipe("A"), b = publicRecipe("B");
		// The cached counts of 5 differ from the server's, so the rows show whether fresh numbers
		// replaced them.
		String cached = "{\"id\":\"%d\",\"fb_id\":\"7\",\"username\":\"Bob\",\"recipe_name\":\"%s\",\"watch\":5,\"favorite\":5}";
		pref().edit().putString(Global.PREF_NEWEST_PUBLIC_RECIPE_LIST,
				"[" + String.format(cached, b, "B") + "," + String.format(cached, a, "A") + "]").commit();
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Queued before the page starts, so it runs first below and A has one favourite on the
		// server before the counts are fetched.
		HTTPFunction.AddFavorite(app, "" + a, null);
		ListView lv = publicPage(start(2)).lvRecipes;
		// Before any task runs, the page shows the cached B row.
		assertEquals("B|Bob|5|5|", row(lv, 0));
		tasks.get(0).run(); // the favourite for A
		tasks.get(1).run(); // the counts asked for by the page, before its newest list
		idle();
		// The fresh counts land on the right rows, B with 0 and 0 and A with one favourite, and
		// the cache is rewritten with them.
		assertEquals("B|Bob|0|0|", row(lv, 0));
		assertEquals("A|Bob|0|1|", row(lv, 1));
		assertTrue(pref().getString(Global.PREF_NEWEST_PUBLIC_RECIPE_LIST, "").contains("\"favorite\":1"));
	}

	@Test
	public void viewPublicRecipe() throws Exception {
		publicRecipe("Bread");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class);
		MainActivity main = start(mc, 2);
		drag(publicPage(main).refreshLayout, 300);
		waitFor(() -> publicPage(main).recipeList.size() == 1);
		ActivityController<PublicRecipeActivity> c = open(main, 0);
		String shown = texts(c.get().getWindow().getDecorView());
		// The recipe's div of 2 is why 350 Kcal and 15 $, half of 700 and 30, appear next to the
		// totals; steps are numbered 1 and 2.
		for (String t : new String[] {"Bread", "Bob", "good", "2", "Flour", "200g", "Calories 700 Kcal    Cost 30$",
				"700 Kcal", "30 $", "350 Kcal", "15 $", "1|Mix", "2|Bake"}) {
			assertTrue(t + " in " + shown, shown.contains("|" + t + "|"));
		}
		// Opening the recipe counts one watch, shown here and, after back, in the list row.
		assertEquals("1", ((TextView) c.get().findViewById(R.id.tvWatch)).getText().toString());
		back(main, c);
		assertEquals("Bread|Bob|1|0|", row(publicPage(main).lvRecipes, 0));

		// a second tap while it loads asks nothing more; a reply lost while the screen is stopped is asked for again
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ListView lv = publicPage(main).lvRecipes;
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Two taps queue only one task.
		assertEquals(1, tasks.size());
		mc.pause().stop();
		// The reply runs while the main screen is stopped. After restart the page asks again, and
		// once those tasks run, PublicRecipeActivity is started and the progress dialog is closed.
		tasks.remove(0).run();
		idle();
		mc.restart().resume();
		while (!tasks.isEmpty()) tasks.remove(0).run();
		idle();
		assertEquals(PublicRecipeActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(publicPage(main).progDlg.isShowing());
	}

	@Test
	public void bookmarkPublicRecipesAndUseBookmarksList() throws Exception {
		// B is put on the server without steps and must open and take a bookmark like A.
		int a = publicRecipe("A"), b = publicRecipe("B", false);
		MainActivity main = start(2);
		PublicRecipeFragment pf = publicPage(main);
		drag(pf.refreshLayout, 300);
		waitFor(() -> pf.recipeList.size() == 2);
		for (int i = 0; i < 2; i++) {
			ActivityController<PublicRecipeActivity> c = open(main, i);
			c.get().findViewById(R.id.btnAddBookmark).performClick();
			assertEquals(app.getString(R.string.added_bookmark), toast());
			assertEquals("1", ((TextView) c.get().findViewById(R.id.tvFavorite)).getText().toString());
			back(main, c);
			// After back, the row shows one watch and one favourite.
			assertTrue(row(pf.lvRecipes, i).endsWith("|1|1|"));
		}
		// The favourites reach the server from background tasks, so they are waited for.
		waitFor(() -> server.favorite(a) == 1 && server.favorite(b) == 1);

		PopupMenu menu = new PopupMenu(main, pf.lvRecipes);
		menu.inflate(R.menu.public_recipe_menu);
		// The bookmark list is opened through the activity's menu handler, with the item taken
		// from the page's popup menu.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getMenu().findItem(R.id.action_goto_recipe_bookmark));
		BookmarkRecipeActivity bm = Robolectric.buildActivity(BookmarkRecipeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) bm.findViewById(R.id.lvBookmarkRecipe);
		// Bookmark rows show only the name and the user.
		assertEquals("A|Bob|", row(lv, 0));
		assertEquals("B|Bob|", row(lv, 1));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Opening a bookmark counts another watch on the server, making 2 for A.
		waitFor(() -> server.watch(a) == 2);
		PublicRecipeActivity pa = Robolectric.buildActivity(PublicRecipeActivity.class,
				shadowOf(bm).getNextStartedActivity()).setup().get();
		assertEquals(48, width(pa.findViewById(R.id.ivPhoto)));
		// The cover is loaded, and a recipe already bookmarked can't be bookmarked again.
		assertFalse(pa.findViewById(R.id.btnAddBookmark).isEnabled());

		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		ok();
		// Deleting a bookmark removes its bookmark-recipe-<id> file; deleting the last one shows
		// the no-data text.
		assertFalse(new File(Global.APP_DIR, "bookmark-recipe-" + a).exists());
		assertEquals("B|Bob|", row(lv, 0));
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		ok();
		assertTrue(bm.findViewById(R.id.tvNoData).isShown());
	}

	@Test
	public void facebookLogin() throws Exception {
		File picture = new File(Global.APP_DIR, "picture.jpg");
		Files.write(picture.toPath(), RecipeJobsTest.jpeg(60, 16));
		View page = ((SettingsFragment) start(3).pagerAdapter.getItem(3)).getView();
		Button login = (Button) page.findViewById(R.id.btnFBLogin);
		// With no simplefb.id the login fails: the button shows the wait text, then its login text
		// again.
		login.performClick();
		assertEquals(app.getString(R.string.wait), login.getText().toString());
		idle();
		assertEquals(app.getString(R.string.fb_login), login.getText().toString());

		System.setProperty("simplefb.id", "42");
		System.setProperty("simplefb.name", "Ann");
		// The profile picture is read from a local file URI; the file is 60 px wide and the shown
		// bitmap 100 px.
		System.setProperty("simplefb.picture", picture.toURI().toString());
		login.performClick();
		waitFor(() -> width(page.findViewById(R.id.ivUserPhoto)) == 100);
		assertEquals("Ann|", texts(page.findViewById(R.id.llSocialLogin)));
		// After login the name shows, the button hides, and the id and name are saved.
		assertFalse(login.isShown());
		assertEquals("42", pref().getString(Global.PREF_FB_ID, ""));
		assertEquals("Ann", pref().getString(Global.PREF_FB_NAME, ""));
	}

	@Test
	public void facebookPublish() throws Exception {
		System.setProperty("simplefb.id", "42");
		View page = ((SettingsFragment) start(3).pagerAdapter.getItem(3)).getView();
		page.findViewById(R.id.btnFBLogin).performClick();
		idle();
		page.findViewById(R.id.btnFBPublish).performClick();
		idle();
		// Publishing logs its result under the SettingsFragment tag, and the first entry must be
		// POST OK.
		assertEquals("POST OK", ShadowLog.getLogsForTag("SettingsFragment").get(0).msg);
	}
}
