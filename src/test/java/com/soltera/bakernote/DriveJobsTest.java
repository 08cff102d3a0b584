/*
 * Robolectric tests of the settings page's export and import of the app's package. Export writes
 * recipes, ingredients and photo files out and leaves one .bin file in the folder named by the
 * drive.dir property, and import reads them back into emptied tables. Each test starts a fresh
 * MainActivity on the settings page with a new temp folder. clickAndConfirm drives a button
 * through its confirm dialog and polls until a toast appears. The later tests write package files
 * by hand with DataOutputStream, in the order app name, version, recipe count, recipes, ingredient
 * count, ingredients, and then call importPKG directly.
 */
package com.soltera.bakernote;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;
import com.soltera.bakernote.db.Recipe;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
	File drive;
	MainActivity activity;
	SettingsFragment settings;
	RuntimeExceptionDao<Recipe, Integer> recipes;
	RuntimeExceptionDao<Ingredients, Integer> ingreds;

	@Before
	public void openSettingsPage() throws Exception {
		// Each test gets its own temp folder, set as drive.dir before the activity is built, so
		// files left by one test are never seen by another.
		drive = Files.createTempDirectory("drive").toFile();
		System.setProperty("drive.dir", drive.getPath());
		// Clearing the static instance makes the next use build a new GoogleDriveManager instead
		// of reusing one made in an earlier test for another folder.
		GoogleDriveManager.singleton = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
		// Lets the page change and the fragment setup run before page 3, the settings fragment, is
		// fetched.
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		settings = (SettingsFragment) activity.pagerAdapter.getItem(3);
		// The tests reach the app's database through their own helper, so the rows they create are
		// the ones the activity exports and imports.
		DataHelper db = new DataHelper(activity);
		recipes = db.getRecipeDao();
		ingreds = db.getIngredientsDao();
	}

	/** Clicks the button, OK on its confirm dialog, and runs the main looper and workers until a toast shows. */
	private String clickAndConfirm(int button) throws Exception {
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Export and import finish off the main thread, so each round runs 3.5 s of main-looper
		// time and then sleeps 20 ms of real time for the worker. 200 rounds cap the real wait at
		// about 4 s, after which the latest toast, possibly null, is returned.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			ShadowLooper.idleMainLooper(3500, MILLISECONDS);
			Thread.sleep(20);
		}
		// Drains what the finished task posted last, such as closing the progress dialog, before
		// the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private Recipe recipe(String name, String photo, String steps) {
		Recipe r = new Recipe();
		r.name = name;
		// One flour line of 500 at cost 30 and 1820 calories, matching the totals set below, so
		// every recipe built here has a formula to compare after import.
		r.formulaJSONStr = "[{\"ingred_id\":1,\"ingred_name\":\"flour\",\"qty\":500,\"cost\":30,\"calo\":1820,\"unit\":0}]";
		r.procJSONStr = steps;
		r.calories = 1820;
		r.cost = 30;
		r.div = 2;
		// photoName names the pictures: "111" pairs with thumb-111.jpg and cover-111.jpg in
		// APP_DIR, and null means no pictures.
		r.photoName = photo;
		r.date = "2024-05-01 10:00:00";
		recipes.create(r);
		return r;
	}

	private Ingredients ingred(String name, String exp) {
		Ingredients g = new Ingredients();
		g.name = name;
		g.weight = 1000;
		g.price = 60;
		g.calories = 364;
		g.buyDate = "2024/05/01";
		g.expDate = exp;
		ingreds.create(g);
		return g;
	}

	@Test
	public void exportToDriveThenImportBringsEverythingBack() throws Exception {
		recipe("Bread", "111", "[{\"proc_content\":\"mix\"},{\"proc_content\":\"knead\"},{\"proc_content\":\"bake\"}]");
		recipe("Scone", null, "[]");
		ingred("flour", "2024/12/01");
		ingred("salt", null);
		// Cover bytes repeat 0..255 over 5000 bytes and the thumb has a non-zero first byte, so a
		// cut, swapped or zeroed file fails the byte comparison after import.
		byte[] thumb = new byte[300], cover = new byte[5000];
		for (int i = 0; i < cover.length; i++) cover[i] = (byte) i;
		thumb[0] = 7;
		Files.write(new File(Global.APP_DIR, "thumb-111.jpg").toPath(), thumb);
		Files.write(new File(Global.APP_DIR, "cover-111.jpg").toPath(), cover);
		File pkg = new File(Global.APP_DIR, Global.PKG_NAME);

		assertEquals("Export done.", clickAndConfirm(R.id.btnExport));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		// After export the local package file is gone and exactly one .bin file sits in the drive
		// folder.
		assertFalse(pkg.exists());
		assertEquals(1, drive.list((d, n) -> n.endsWith(".bin")).length);

		// clear the app's data; an older package of the same title lies on Drive too
		recipes.delete(recipes.queryForAll());
		ingreds.delete(ingreds.queryForAll());
		new File(Global.APP_DIR, "thumb-111.jpg").delete();
		new File(Global.APP_DIR, "cover-111.jpg").delete();
		// Two bytes are shorter than a package header (a UTF string's 2-byte length plus a 4-byte
		// version), so the import can only succeed by choosing the exported package over this one.
		Files.write(new File(drive, "old.bin").toPath(), new byte[] {1, 2});
		Files.write(new File(drive, "old.meta").toPath(), ("title=" + Global.PKG_NAME + "\ncreated=1\n").getBytes());

		assertEquals("Import done.", clickAndConfirm(R.id.btnImport));
		assertFalse(pkg.exists());
		List<Recipe> back = recipes.queryForAll();
		assertEquals(2, back.size());
		// The order of rows after import is not relied on, so each record is found by name.
		Recipe bread = back.get(0).name.equals("Bread") ? back.get(0) : back.get(1);
		Recipe scone = back.get(0) == bread ? back.get(1) : back.get(0);
		assertEquals("knead", new JSONArray(bread.procJSONStr).getJSONObject(1).getString("proc_content"));
		assertEquals(3, new JSONArray(bread.procJSONStr).length());
		assertEquals("flour", new JSONArray(scone.formulaJSONStr).getJSONObject(0).getString("ingred_name"));
		// Bread keeps 1820 calories, Scone keeps cost 30 and div 2, and Scone's null photoName
		// stays null instead of turning into a name.
		assertEquals(1820, bread.calories, 0);
		assertEquals(30, scone.cost, 0);
		assertEquals(2, scone.div);
		assertNull(scone.photoName);
		// Restored picture bytes must equal what was written before export.
		assertArrayEquals(thumb, Files.readAllBytes(new File(Global.APP_DIR, "thumb-111.jpg").toPath()));
		assertArrayEquals(cover, Files.readAllBytes(new File(Global.APP_DIR, "cover-111.jpg").toPath()));
		List<Ingredients> stock = ingreds.queryForAll();
		assertEquals(2, stock.size());
		Ingredients flour = stock.get(0).name.equals("flour") ? stock.get(0) : stock.get(1);
		Ingredients salt = stock.get(0) == flour ? stock.get(1) : stock.get(0);
		assertEquals("2024/12/01", flour.expDate);
		// A null expiry date survives the round trip as null.
		assertNull(salt.expDate);
		assertEquals("2024/05/01", salt.buyDate);
		assertEquals(60, salt.price, 0);
	}

	@Test
	public void importWithNothingOnDriveSaysNotFoundAndWithDriveUnreachableFails() throws Exception {
		// With an empty drive folder the toast is the not-found text followed by the package name,
		// and nothing is stored.
		assertEquals(activity.getString(R.string.import_file_not_found) + Global.PKG_NAME,
				clickAndConfirm(R.id.btnImport));
		assertEquals(0, recipes.countOf());

		File notAFolder = new File(drive, "file");
		Files.write(notAFolder.toPath(), new byte[] {1});
		// With drive.dir pointing at a plain file the folder can't be listed, which must end in
		// the import_failed toast with the progress dialog closed.
		System.setProperty("drive.dir", notAFolder.getPath());
		assertEquals(activity.getString(R.string.import_failed), clickAndConfirm(R.id.btnImport));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void importSkipsABrokenRecipeAndReadsTheRest() throws Exception {
		Recipe broken = new Recipe();
		broken.name = "Broken";
		// "[{" is not valid JSON, so this record's formula fails to parse during import.
		broken.formulaJSONStr = "[{";
		broken.date = "2024-05-01 10:00:00";
		// Header first: the app name, then the package version, then the recipe count 2.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(Global.APP_DIR, Global.PKG_NAME)));
		dos.writeUTF(activity.getString(R.string.app_name));
		dos.writeInt(Global.PKG_VERSION);
		dos.writeInt(2);
		broken.serialize(dos);
		recipe("Bread", null, "[]").serialize(dos);
		// The ingredient count follows the last recipe.
		dos.writeInt(1);
		ingred("flour", null).serialize(dos);
		dos.close();
		// The rows created by recipe() and ingred() are removed, so anything found afterwards came
		// from the package.
		recipes.delete(recipes.queryForAll());
		ingreds.delete(ingreds.queryForAll());

		// importPKG reads the local package file, and the assertions follow without running any
		// looper.
		settings.importPKG();
		assertEquals("Bread", recipes.queryForAll().get(0).name);
		// The broken recipe is dropped, while the recipe after it and the ingredient are still
		// read.
		assertEquals(1, recipes.countOf());
		assertEquals("flour", ingreds.queryForAll().get(0).name);
		assertEquals(1, ingreds.countOf());
	}

	@Test
	public void importReadsOlderPackagesAndRefusesNewerOnes() throws Exception {
		// Version 5 runs first, so its check of empty tables comes before version 1 imports
		// anything; both passes write over the same package file.
		for (int version : new int[] {5, 1}) {
			// version 1: recipes without steps, sharing flag and second date; ingredients without shelf life
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(Global.APP_DIR, Global.PKG_NAME)));
			dos.writeUTF(activity.getString(R.string.app_name));
			dos.writeInt(version);
			dos.writeInt(1);
			dos.writeUTF("Cake");
			dos.writeBoolean(true);
			dos.writeUTF("soft");
			dos.writeBoolean(true);
			dos.writeUTF("[]");
			dos.writeDouble(900);
			dos.writeDouble(45);
			dos.writeInt(4);
			dos.writeUTF("2015-01-02 03:04:05");
			dos.writeBoolean(false);
			// One ingredient in the version 1 layout: its name, an int, three doubles of which the
			// third lands in calories, and the buy date, with no shelf-life field.
			dos.writeInt(1);
			dos.writeUTF("egg");
			dos.writeInt(1);
			dos.writeDouble(10);
			dos.writeDouble(25);
			dos.writeDouble(70);
			dos.writeUTF("2015/01/02");
			dos.close();
			ShadowToast.reset();
			settings.importPKG();
			if (version == 5) {
				// A version the app does not read is refused with the import_failed_old_version
				// toast and stores nothing.
				assertEquals(activity.getString(R.string.import_failed_old_version), ShadowToast.getTextOfLatestToast());
				assertEquals(0, recipes.countOf() + ingreds.countOf());
			}
		}
		// After the version 1 pass the latest toast is the success text.
		assertEquals("Import done.", ShadowToast.getTextOfLatestToast());
		Recipe cake = recipes.queryForAll().get(0);
		assertEquals("soft", cake.review);
		assertEquals(4, cake.div);
		assertEquals("2015-01-02 03:04:05", cake.date);
		Ingredients egg = ingreds.queryForAll().get(0);
		assertEquals("2015/01/02", egg.buyDate);
		assertEquals(70, egg.calories, 0);
		// Only the version 1 egg is stored, so the refused package added no rows.
		assertEquals(1, ingreds.countOf());
	}
}
