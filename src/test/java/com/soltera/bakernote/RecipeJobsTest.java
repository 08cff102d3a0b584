/*
 * Robolectric tests that drive the recipe screens end to end: MainActivity's list and menus,
 * SettingRecipeActivity's formula, steps and photo pages, and SearchResultActivity. The static
 * helpers seed recipes and stock through DataHelper, build activities, and then idle the main
 * looper so posted work has finished before anything is checked. Taps reach views and dialog
 * buttons through Robolectric shadows. Each test reads results both from the screen and from the
 * recipe table, so it checks what is shown and what is stored. Several tests share the FORMULA
 * string, whose two rows add up to the totals the screens are expected to show.
 */
package com.soltera.bakernote;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;
import com.soltera.bakernote.db.Recipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecipeJobsTest {

	/**
	 * Two formula rows in their stored JSON form: flour with cost 30 and 1820 calories, milk with
	 * cost 6 and 128 calories, so 1820 + 128 = 1948 calories and 30 + 6 = 36 in cost.
	 */
	static final String FORMULA = "[{\"ingred_id\":1,\"ingred_name\":\"Flour\",\"qty\":500,\"cost\":30,\"calo\":1820,\"unit\":0},"
			+ "{\"ingred_id\":2,\"ingred_name\":\"Milk\",\"qty\":200,\"cost\":6,\"calo\":128,\"unit\":2}]";

	/** What the phone's MediaStore answers when the camera intent's file Uri is scanned (targetSdk < 30). */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers any call by treating the argument as a file path and returning its file Uri
		 * under EXTRA_STREAM; the method name and extras are ignored.
		 */
		public Bundle call(String m, String arg, Bundle e) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		/**
		 * The other operations do nothing: queries and types come back null, and no row is ever
		 * inserted, deleted or updated.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Points Global.APP_DIR at the application's data directory as a side effect and returns it,
	 * so files written by the tests and by the activities share one folder; it must run before the
	 * code under test touches photo files.
	 */
	static File appDir() {
		return Global.APP_DIR = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
	}

	/**
	 * Opens a new DataHelper on the application on every call and returns its recipe DAO, whose
	 * methods throw unchecked exceptions instead of SQLException.
	 */
	static RuntimeExceptionDao<Recipe, Integer> recipes() {
		return new DataHelper(RuntimeEnvironment.getApplication()).getRecipeDao();
	}

	/**
	 * Stores a recipe directly in the table and returns it, so callers can read its id. The totals
	 * are filled in only when the FORMULA constant itself is passed (a reference comparison), set
	 * to 1948 calories and 36 in cost to match its rows; any other formula leaves them at their
	 * defaults.
	 */
	static Recipe recipe(String name, String photo, String formula, int div) {
		Recipe r = new Recipe();
		r.name = name; r.photoName = photo; r.formulaJSONStr = formula; r.div = div;
		if (formula == FORMULA) { r.calories = 1948; r.cost = 36; }
		recipes().create(r);
		return r;
	}

	/**
	 * Encodes a blank w by h bitmap as a full-quality JPEG, giving photo bytes of known size; for
	 * example, jpeg(60, 90) is a portrait picture.
	 */
	static byte[] jpeg(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes the bytes and closes the stream even when the write throws.
	 */
	static void write(File f, byte[] b) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
	}

	/**
	 * Inflates the menu resource into a throwaway PopupMenu's menu only to get a real MenuItem
	 * with the given id, which the tests hand to onOptionsItemSelected in place of a tap on the
	 * action bar.
	 */
	static MenuItem menu(Activity a, int res, int id) {
		Menu m = new PopupMenu(a, null).getMenu();
		a.getMenuInflater().inflate(res, m);
		return m.findItem(id);
	}

	/**
	 * Creates, starts and resumes MainActivity, then runs the main looper for 200 ms of virtual
	 * time so work posted during start-up is done before views are inspected.
	 */
	static ActivityController<MainActivity> main() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		return c;
	}

	/**
	 * Does the same for SettingRecipeActivity, built from the given intent.
	 */
	static SettingRecipeActivity open(Intent i) {
		SettingRecipeActivity a = Robolectric.buildActivity(SettingRecipeActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		return a;
	}

	static SettingRecipeActivity open(int id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingRecipeActivity.class);
		// An id above zero goes in as a string extra and opens that recipe; zero or less sends no
		// extra, which the tests use for a new recipe.
		return open(id > 0 ? i.putExtra(SettingRecipeActivity.EXTRA_RECIPE_ID, "" + id) : i);
	}

	static void save(SettingRecipeActivity a) {
		// Fires the screen's OK action, the save path; whether the activity then finishes depends
		// on its checks, as the first test shows.
		a.onOptionsItemSelected(menu(a, R.menu.setting_cookbook_menu, R.id.action_ok));
	}

	static void click(View v) {
		// Drains the looper after the click so the handlers it posted, such as dialogs being
		// shown, have run before the next assertion.
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Every dialog helper acts on the most recently shown AlertDialog, so the order in which
	 * dialogs appear matters.
	 */
	static AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static void button(int which) { click(dlg().getButton(which)); }

	static void type(View root, int id, String s) { ((EditText) root.findViewById(id)).setText(s); }

	static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	/**
	 * Opens the add-ingredient dialog and picks stock row pos in its spinner. After the looper
	 * runs, it checks the stock label, built as amount, stock unit, a slash and usage unit (e.g.
	 * 1000.0g/g), then types the quantity and confirms.
	 */
	static void addFromStock(SettingRecipeActivity a, int pos, String qty, String stock) {
		click(a.findViewById(R.id.btnAddIngredients));
		View d = dlg().getWindow().getDecorView();
		((Spinner) d.findViewById(R.id.spIngredients)).setSelection(pos);
		ShadowLooper.idleMainLooper();
		assertEquals(stock, text(d, R.id.tvStock) + text(d, R.id.tvStockUnit) + "/" + text(d, R.id.tvUsageUnit));
		type(d, R.id.etQuantity, qty);
		button(BUTTON_POSITIVE);
	}

	/**
	 * Adds a stock ingredient of weight 1000 with a fixed buy date; with price 60, using 500 is
	 * expected to cost 30, half the price.
	 */
	static void stock(DataHelper db, String name, int unit, double price, double calories) {
		Ingredients i = new Ingredients();
		i.name = name; i.unit = unit; i.weight = 1000; i.price = price; i.calories = calories; i.buyDate = "2024/01/01";
		db.getIngredientsDao().create(i);
	}

	/**
	 * Walks the new-recipe path. With no stock yet, the add dialog's positive button is expected
	 * to start SettingIngredientsActivity, and the negative one opens a dialog for a typed
	 * ingredient. Flour at 500 of 1000 priced 60 costs 30, and 364 × 5 = 1820 calories; milk at
	 * 200 of 1000 priced 30 costs 6, and 64 × 2 = 128.
	 */
	@Test
	public void newRecipeWithTypedAndStockIngredientsAndPortions() {
		MainActivity main = main().get();
		main.onOptionsItemSelected(menu(main, R.menu.main_menu, R.id.action_new_recipe));
		SettingRecipeActivity a = open(shadowOf(main).getNextStartedActivity());
		// The pager must already be laid out with a real height, so that views inside its pages
		// can be found.
		assertTrue(a.findViewById(R.id.pager).getHeight() > 0);
		click(a.findViewById(R.id.btnAddIngredients));
		button(BUTTON_POSITIVE);
		assertEquals(SettingIngredientsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a.findViewById(R.id.btnAddIngredients));
		button(BUTTON_NEGATIVE);
		View d = dlg().getWindow().getDecorView();
		type(d, R.id.etIngredName, "Salt");
		type(d, R.id.etQuantity, "5");
		button(BUTTON_POSITIVE);

		// The stock rows are created after the screen opened; the add dialog is expected to read
		// them when it is next shown.
		DataHelper db = new DataHelper(a);
		stock(db, "Flour", 0, 60, 364);
		stock(db, "Milk", 2, 30, 64);
		addFromStock(a, 0, "500", "1000.0g/g");
		addFromStock(a, 1, "200", "1000.0ml/ml");
		// Rows appear in the order they were added, so the typed salt row is first and the two
		// stock rows follow.
		View f = a.pagerAdapter.getItem(0).getView();
		ViewGroup rows = (ViewGroup) f.findViewById(R.id.llFormula);
		assertEquals("Salt 5g", text(rows.getChildAt(0), R.id.tvTitle) + " " + text(rows.getChildAt(0), R.id.tvThird));
		assertEquals("Calories 1820 Kcal    Cost 30$", text(rows.getChildAt(1), R.id.tvSecondary));
		assertEquals("Calories 128 Kcal    Cost 6$", text(rows.getChildAt(2), R.id.tvSecondary));
		assertEquals("1948 Kcal 36 $", text(f, R.id.tvSettleCalories) + " " + text(f, R.id.tvSettleCost));

		// Saving without a name must only warn by toast and leave the activity open.
		save(a);
		assertEquals("Please enter the recipe name.", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		type(f, R.id.etRecipeName, "Bread");
		type(f, R.id.etReview, "Soft");
		type(f, R.id.etDiv, "4");
		// With four portions, 1948 / 4 = 487 calories and 36 / 4 = 9 in cost per portion.
		assertEquals("487 Kcal 9 $", text(f, R.id.tvSettleCaloriesPerDiv) + " " + text(f, R.id.tvSettleCostPerDiv));
		save(a);
		assertTrue(a.isFinishing());
		// The test database starts empty, so index 0 is the recipe just saved.
		Recipe r = recipes().queryForAll().get(0);
		assertEquals("Bread Soft 1948.0 36.0 4", r.name + " " + r.review + " " + r.calories + " " + r.cost + " " + r.div);
		assertTrue(r.formulaJSONStr.contains("\"ingred_name\":\"Milk\",\"qty\":200,\"cost\":6,\"calo\":128"));
	}

	// deleting a row lowers the totals, one portion (or less) hides the per-portion values
	@Test
	public void rowDeleteLowersTotalsAndOnePortionHidesPerPortion() {
		// Starts from FORMULA with four portions. Deleting the flour row leaves milk, renumbered
		// 1, with totals 128 and 6 and per-portion values of 128 / 4 = 32 and 6 / 4 = 1.5. The
		// saved row is expected to hold div 1 even though 0 was typed last.
		SettingRecipeActivity a = open(recipe("Bread", null, FORMULA, 4).id);
		View f = a.pagerAdapter.getItem(0).getView();
		ViewGroup rows = (ViewGroup) f.findViewById(R.id.llFormula);
		assertEquals("487 Kcal", text(f, R.id.tvSettleCaloriesPerDiv));
		click(rows.getChildAt(0).findViewById(R.id.ivDel));
		assertEquals(1, rows.getChildCount());
		assertEquals("1 Milk", text(rows.getChildAt(0), R.id.tvIndex) + " " + text(rows.getChildAt(0), R.id.tvTitle));
		assertEquals("128 Kcal 6 $", text(f, R.id.tvSettleCalories) + " " + text(f, R.id.tvSettleCost));
		assertEquals("32 Kcal 1.5 $", text(f, R.id.tvSettleCaloriesPerDiv) + " " + text(f, R.id.tvSettleCostPerDiv));
		type(f, R.id.etDiv, "1");
		assertEquals(View.GONE, f.findViewById(R.id.llSettlePerDivValue).getVisibility());
		type(f, R.id.etDiv, "0");
		assertEquals(View.GONE, f.findViewById(R.id.llSettlePerDivValue).getVisibility());
		save(a);
		// The activity keeps the edited recipe in a static field, so its id and formula are read
		// from there after the save.
		Recipe r = recipes().queryForId(SettingRecipeActivity.recipe.id);
		assertEquals("128.0 6.0 1 1", r.calories + " " + r.cost + " " + r.div + " " + SettingRecipeActivity.recipe.arrFormula.length());
	}

	/**
	 * Works on the second pager page. An empty step is not added; three steps are typed in, the
	 * second is edited in place and the first is deleted. The remaining steps are expected to be
	 * renumbered from 1, the next index to drop from 4 to 3, and the saved JSON to hold only the
	 * step texts in order.
	 */
	@Test
	public void stepsAddEditDeleteAndRenumber() {
		SettingRecipeActivity a = open(0);
		((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		View p = a.pagerAdapter.getItem(1).getView();
		ViewGroup steps = (ViewGroup) p.findViewById(R.id.llProcess);
		// Pressing add with an empty box must add nothing.
		click(p.findViewById(R.id.btnAddProc));
		assertEquals(0, steps.getChildCount());
		for (String s : new String[] {"Mix", "Knead", "Bake"}) {
			type(p, R.id.etProc, s);
			click(p.findViewById(R.id.btnAddProc));
		}
		// After three steps the next index reads 4 and the input box is cleared, so the
		// concatenation is just "4".
		assertEquals("4", text(p, R.id.tvNextIdx) + text(p, R.id.etProc));
		View row = steps.getChildAt(1);
		// Tapping the title puts the row into edit mode with the text in an editable field; the
		// done icon writes it back to the title.
		click(row.findViewById(R.id.tvTitle));
		assertEquals("Knead", text(row, R.id.etTitle));
		type(row, R.id.etTitle, "Knead 10 min");
		click(row.findViewById(R.id.ivDone));
		assertEquals("Knead 10 min", text(row, R.id.tvTitle));
		click(steps.getChildAt(0).findViewById(R.id.ivDel));
		assertEquals("1 Knead 10 min", text(steps.getChildAt(0), R.id.tvIndex) + " " + text(steps.getChildAt(0), R.id.tvTitle));
		assertEquals("2 Bake", text(steps.getChildAt(1), R.id.tvIndex) + " " + text(steps.getChildAt(1), R.id.tvTitle));
		assertEquals("3", text(p, R.id.tvNextIdx));
		// The name field sits on the first page; searching from the content root still finds it
		// while the second page is showing.
		type(a.findViewById(android.R.id.content), R.id.etRecipeName, "Bread");
		save(a);
		assertEquals("[{\"proc_content\":\"Knead 10 min\"},{\"proc_content\":\"Bake\"}]", recipes().queryForAll().get(0).procJSONStr);
	}

	/**
	 * Option 0 of the photo dialog is expected to start the camera with a file Uri for
	 * pickedPhotoPath as output. Option 1 picks from the gallery: a 60x90 portrait becomes 90x60,
	 * and tmp.jpg is written. Saving writes cover and thumb files named from photoName and removes
	 * tmp.jpg.
	 */
	@Test
	public void photoFromGalleryTurnedRotatedSavedAndReplaced() throws Exception {
		File dir = appDir();
		SettingRecipeActivity a = open(0);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera";
		// Registers an activity for the capture intent so that it has something to resolve to when
		// the camera option is chosen.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Registers the Media provider under the media authority, so calls the activity makes
		// there get a file Uri back.
		Robolectric.setupContentProvider(Media.class, "media");
		click(a.findViewById(R.id.btnPhoto));
		shadowOf(dlg()).clickOnItem(0);
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		assertEquals(Uri.fromFile(new File(a.pickedPhotoPath)), cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// a portrait photo is turned to landscape
		Uri uri = Uri.parse("content://gallery/7");
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(60, 90)));
		click(a.findViewById(R.id.btnPhoto));
		shadowOf(dlg()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("90x60", a.currBitmap.getWidth() + "x" + a.currBitmap.getHeight());
		assertTrue(new File(dir, "tmp.jpg").exists());

		View toggle = a.findViewById(R.id.btnTogglePhoto);
		View strip = a.findViewById(R.id.rlPhoto);
		// Records the height before toggling, to check that a second toggle restores it exactly.
		int height = strip.getHeight();
		// Collapsing hides the image and shrinks the strip to the toggle's height plus 48.
		click(toggle);
		assertEquals(View.INVISIBLE, a.ivPhoto.getVisibility());
		assertEquals(toggle.getHeight() + 48, strip.getLayoutParams().height);
		click(toggle);
		assertEquals(height, strip.getLayoutParams().height);
		assertEquals(View.VISIBLE, a.ivPhoto.getVisibility());

		// After one rotation the size still reads 90x60, but currBitmap is a new object distinct
		// from originBitmap.
		click(a.findViewById(R.id.btnRotPhoto));
		assertEquals("90x60", a.currBitmap.getWidth() + "x" + a.currBitmap.getHeight());
		assertTrue(a.currBitmap != a.originBitmap);
		type(a.findViewById(android.R.id.content), R.id.etRecipeName, "Bread");
		save(a);
		Recipe r = recipes().queryForAll().get(0);
		// Saved files take their names from photoName, with a cover- or thumb- prefix and a .jpg
		// suffix, in the app directory.
		File cover = new File(dir, "cover-" + r.photoName + ".jpg");
		File thumb = new File(dir, "thumb-" + r.photoName + ".jpg");
		assertEquals(90, BitmapFactory.decodeFile(cover.getPath()).getWidth());
		assertEquals(60, BitmapFactory.decodeFile(thumb.getPath()).getHeight());
		assertFalse(new File(dir, "tmp.jpg").exists());

		// Four rotations of the reopened recipe are expected to bring back the very originBitmap
		// object. A fifth leaves it turned, so the save writes files under a new photoName and
		// deletes the old cover and thumb.
		SettingRecipeActivity b = open(r.id);
		for (int i = 0; i < 4; i++) click(b.findViewById(R.id.btnRotPhoto));
		assertEquals(b.originBitmap, b.currBitmap);
		click(b.findViewById(R.id.btnRotPhoto));
		save(b);
		String name = recipes().queryForId(r.id).photoName;
		assertFalse(cover.exists() || thumb.exists());
		assertTrue(new File(dir, "cover-" + name + ".jpg").exists() && new File(dir, "thumb-" + name + ".jpg").exists());

		// a photo picked before the screen is recreated (turned, say) is still saved
		ActivityController<SettingRecipeActivity> c = Robolectric.buildActivity(SettingRecipeActivity.class,
				new Intent(a, SettingRecipeActivity.class)).setup();
		uri = Uri.parse("content://gallery/8");
		shadowOf(c.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(90, 60)));
		// Delivers the gallery result directly with request code 1, skipping the dialog, and
		// recreates the instance before anything is saved.
		c.get().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
		c.recreate();
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		type(c.get().findViewById(android.R.id.content), R.id.etRecipeName, "Scone");
		save(c.get());
		assertTrue(new File(dir, "cover-" + recipes().queryForEq("name", "Scone").get(0).photoName + ".jpg").exists());
	}

	/**
	 * Seeds Bread with a thumbnail file and FORMULA, then Cake with an empty formula and no photo.
	 * Cake, the later one, is listed first. Each row image is expected to be 360x240, whether it
	 * comes from the 60x40 thumb or from the default. The edited name must show after a pause and
	 * resume, with the count unchanged.
	 */
	@Test
	public void listNewestFirstWithThumbnailsOpensForEditAndSaves() throws Exception {
		write(new File(appDir(), "thumb-p1.jpg"), jpeg(60, 40));
		Recipe bread = recipe("Bread", "p1", FORMULA, 4);
		recipe("Cake", null, "[]", 1);
		ActivityController<MainActivity> c = main();
		ListView lv = (ListView) c.get().findViewById(R.id.lvRecipe);
		View cake = lv.getChildAt(0), row = lv.getChildAt(1);
		assertEquals("Cake Bread", text(cake, R.id.tvTitle) + " " + text(row, R.id.tvTitle));
		assertEquals("1948 Kcal 36 $", text(row, R.id.tvCalories) + " " + text(row, R.id.tvCost));
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
		Bitmap none = ((BitmapDrawable) ((ImageView) cake.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
		assertEquals("360x240 360x240", thumb.getWidth() + "x" + thumb.getHeight() + " " + none.getWidth() + "x" + none.getHeight());
		assertEquals(R.drawable.ic_share_grey600_24dp,
				shadowOf(((ImageView) row.findViewById(R.id.ivShare)).getDrawable()).getCreatedFromResId());
		// binding rows leaves no file open
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) lv.getAdapter().getView(1, null, lv);
		assertTrue(new File("/proc/self/fd").list().length < open + 50);

		lv.performItemClick(row, 1, bread.id);
		SettingRecipeActivity a = open(shadowOf(c.get()).getNextStartedActivity());
		assertEquals("Edit recipe", a.getTitle());
		View f = a.pagerAdapter.getItem(0).getView();
		assertEquals("Bread 1948 Kcal", text(f, R.id.etRecipeName) + " " + text(f, R.id.tvSettleCalories));
		type(f, R.id.etRecipeName, "Brioche");
		save(a);
		// Pausing and resuming the list activity is expected to reload the adapter, so the renamed
		// recipe shows at position 1.
		c.pause().resume();
		assertEquals("Brioche", ((Recipe) lv.getAdapter().getItem(1)).name);
		assertEquals(2, recipes().countOf());
	}

	/**
	 * Simulates a long press with ACTION_DOWN, then 1000 ms of looper time, then ACTION_UP at the
	 * same point. It must open a confirmation instead of the edit screen. Confirming deletes both
	 * photo files, the table row and the list item, and shows the tutorial block once the list is
	 * empty.
	 */
	@Test
	public void longPressConfirmDeletesRecipeAndPhotos() throws Exception {
		File dir = appDir();
		write(new File(dir, "thumb-p1.jpg"), jpeg(60, 40));
		write(new File(dir, "cover-p1.jpg"), jpeg(60, 40));
		recipe("Bread", "p1", "[]", 1);
		MainActivity main = main().get();
		ListView lv = (ListView) main.findViewById(R.id.lvRecipe);
		// Five pixels below the first row's top edge, so the touch lands on that row.
		float y = lv.getChildAt(0).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Delete: Bread", ((TextView) dlg().findViewById(android.R.id.message)).getText().toString());
		button(BUTTON_POSITIVE);
		assertFalse(new File(dir, "thumb-p1.jpg").exists() || new File(dir, "cover-p1.jpg").exists());
		// A sum of zero shows that both the table and the adapter are empty.
		assertEquals(0, recipes().countOf() + lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.pagerAdapter.getItem(0).getView().findViewById(R.id.llTutorial).getVisibility());
	}

	/**
	 * Opens the search dialog from the main menu and types into the first child of the box in the
	 * dialog's custom view. After confirming, it returns the intent of the activity that was
	 * started, or null when none was.
	 */
	static Intent search(MainActivity main, String text) {
		main.onOptionsItemSelected(menu(main, R.menu.main_menu, R.id.action_search_recipes));
		ViewGroup box = (ViewGroup) ((ViewGroup) dlg().findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) box.getChildAt(0)).setText(text);
		button(BUTTON_POSITIVE);
		return shadowOf(main).getNextStartedActivity();
	}

	// a search with quotes in the name and in the text
	@Test
	public void searchByNamePartQuotesSafeHintAndTapToEdit() {
		// A name part matches anywhere in the name, so rea finds Bread. Text containing an
		// apostrophe, m's c, must still find Mom's cake, while it's matches nothing and shows the
		// no-result hint with the list hidden.
		recipe("Bread", null, "[]", 1);
		recipe("Mom's cake", null, "[]", 1);
		MainActivity main = main().get();
		// An empty search is expected to start no activity.
		assertNull(search(main, ""));
		SearchResultActivity s = Robolectric.buildActivity(SearchResultActivity.class, search(main, "rea")).setup().get();
		ListView lv = (ListView) s.findViewById(R.id.lvRecipe);
		assertEquals(1, lv.getAdapter().getCount());
		// Clicking the single result must open the edit screen filled with Bread.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		SettingRecipeActivity a = open(shadowOf(s).getNextStartedActivity());
		assertEquals("Bread", text(a.findViewById(android.R.id.content), R.id.etRecipeName));

		s = Robolectric.buildActivity(SearchResultActivity.class, search(main, "m's c")).setup().get();
		assertEquals("Mom's cake", ((Recipe) ((ListView) s.findViewById(R.id.lvRecipe)).getAdapter().getItem(0)).name);
		s = Robolectric.buildActivity(SearchResultActivity.class, search(main, "it's")).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.tvNoResultHint).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.lvRecipe).getVisibility());
	}
}
