/*
 * Robolectric tests of the ingredients page and SettingIngredientsActivity. They cover adding an
 * ingredient from the options menu with its input checks, the list's order and expiry colours,
 * editing an ingredient with the recalculation of recipes that use it, and deleting one. Helpers
 * insert rows through a fresh DataHelper, start MainActivity, read page 1's list, pick menu items
 * through a RoboMenu and build the next activity from the intent the previous one sent. Dates come
 * from day(), relative to today, so the tests don't depend on the day they run.
 */
package com.soltera.bakernote;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;
import com.soltera.bakernote.db.Recipe;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IngredientsJobsTest {
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Formats today plus d days with BUY_DATE_SDF, the format the screens show and store; day(-1)
	 * is yesterday.
	 */
	static String day(int d) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, d);
		return Global.BUY_DATE_SDF.format(c.getTime());
	}

	RuntimeExceptionDao<Ingredients, Integer> ingreds() {
		return new DataHelper(app).getIngredientsDao();
	}

	Ingredients ingred(String name, int unit, double w, double price, double cal, String exp) {
		Ingredients i = new Ingredients();
		i.name = name; i.unit = unit; i.weight = w; i.price = price; i.calories = cal;
		// Every inserted ingredient was bought yesterday, so the Bought subtitle can be checked
		// against day(-1).
		i.buyDate = day(-1); i.expDate = exp;
		ingreds().create(i);
		return i;
	}

	static MainActivity main() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		return m;
	}

	static ListView list(MainActivity m) {
		// Page 1 of the pager is the ingredients fragment.
		return ((IngredientsFragment) m.pagerAdapter.getItem(1)).lvIngredients;
	}

	static TextView row(ListView lv, int i, int id) {
		// Builds a fresh row view from the adapter, so any position can be read whether or not the
		// list has laid it out.
		return (TextView) lv.getAdapter().getView(i, null, lv).findViewById(id);
	}

	static void menu(Activity a, int id) {
		Menu m = new RoboMenu(a);
		// onCreateOptionsMenu fills the menu first so that findItem finds the id; selecting the
		// item then runs the activity's own handler.
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static SettingIngredientsActivity next(Activity a) {
		// Builds the activity from the intent the given activity last started, so whatever was put
		// in that intent reaches the new screen.
		return Robolectric.buildActivity(SettingIngredientsActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the work posted by the click is done before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	void saveFails(Activity a, int toast) {
		menu(a, R.id.action_ok);
		assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
		// A rejected save shows the given toast and leaves the screen open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void addIngredientFromMenuChecksInput() {
		MainActivity m = main();
		menu(m, R.id.action_new_ingredients);
		SettingIngredientsActivity a = next(m);
		assertEquals(day(0), ((TextView) a.findViewById(R.id.tvBuyDate)).getText().toString());

		// Checks run in the order name, quantity, price: each fix moves the error on to the next
		// field.
		saveFails(a, R.string.input_ingred_name_error);
		type(a, R.id.etName, "Milk");
		type(a, R.id.etWeight, "abc");
		saveFails(a, R.string.input_quantity_error);
		type(a, R.id.etWeight, "1000");
		saveFails(a, R.string.input_price_error);
		// "3O" has a letter O, not a zero, so it is rejected like an empty price.
		type(a, R.id.etPrice, "3O");
		saveFails(a, R.string.input_price_error);
		// None of the rejected saves stored a row.
		assertEquals(0, ingreds().countOf());

		((Spinner) a.findViewById(R.id.spUnit)).setSelection(2);
		ShadowLooper.idleMainLooper();
		// Unit 2 is shown as ml.
		assertEquals("ml", ((TextView) a.findViewById(R.id.tvUnit)).getText().toString());
		type(a, R.id.etPrice, "30");
		a.findViewById(R.id.ivShowCaloriesDlg).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dlg.findViewById(R.id.spCalories)).setSelection(4);
		// Calories come from entry 4 of the dialog's spinner; the stored value 61 is checked
		// below.
		ok(dlg);
		a.findViewById(R.id.ivShowExpDatePickerDlg).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		// Sets the expiry to tomorrow, which is checked as day(1).
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		ok(dp);
		menu(a, R.id.action_ok);

		assertTrue(a.isFinishing());
		Ingredients milk = ingreds().queryForAll().get(0);
		assertEquals("Milk", milk.name);
		assertEquals(2, milk.unit);
		assertEquals(61, milk.calories, 0);
		assertEquals(day(1), milk.expDate);
		// The buy date was never touched and defaults to today.
		assertEquals(day(0), milk.buyDate);
	}

	@Test
	public void listShowsNewestFirstAndExpiryInRed() {
		// Inserted oldest first; the list must show them in reverse.
		ingred("Flour", 0, 1000, 60, 364, "");
		ingred("Butter", 0, 250, 40, 717, day(10));
		ingred("Milk", 2, 1000, 30, 64, day(1));
		ingred("Eggs", 1, 10, 25, 143, day(-1));
		ListView lv = list(main());

		assertEquals(4, lv.getAdapter().getCount());
		String[] names = { "Eggs", "Milk", "Butter", "Flour" };
		// Eggs, expired yesterday, and Milk, expiring tomorrow, show red; Butter, ten days away,
		// and Flour, with an empty expiry, show black.
		int[] colours = { Color.RED, Color.RED, Color.BLACK, Color.BLACK };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], row(lv, i, R.id.tvName).getText().toString());
			assertEquals(colours[i], row(lv, i, R.id.tvName).getCurrentTextColor());
		}
		// A row with an expiry date shows it as Best before in gray; one without shows its buy
		// date as Bought.
		assertEquals("Best before " + day(10), row(lv, 2, R.id.tvSubTitle).getText().toString());
		assertEquals(Color.GRAY, row(lv, 2, R.id.tvSubTitle).getCurrentTextColor());
		assertEquals("Bought " + day(-1), row(lv, 3, R.id.tvSubTitle).getText().toString());
	}

	@Test
	public void editIngredientRecalculatesRecipes() throws Exception {
		ingred("Flour", 0, 1000, 60, 364, "");
		ingred("Milk", 2, 1000, 30, 64, day(1));
		Recipe r = new Recipe();
		r.name = "Bread";
		JSONArray f = new JSONArray();
		// Flour is id 1 and Milk id 2 in insert order. Line values follow qty / weight * price and
		// qty * calories / 100: flour 500/1000*60 = 30 and 500*364/100 = 1820, milk 200/1000*30 =
		// 6 and 200*64/100 = 128, giving totals 36 and 1948.
		f.put(new JSONObject("{ingred_id:1,ingred_name:Flour,qty:500,cost:30,calo:1820,unit:0}"));
		f.put(new JSONObject("{ingred_id:2,ingred_name:Milk,qty:200,cost:6,calo:128,unit:2}"));
		r.formulaJSONStr = f.toString();
		r.calories = 1948;
		r.cost = 36;
		RuntimeExceptionDao<Recipe, Integer> recipes = new DataHelper(app).getRecipeDao();
		recipes.create(r);
		MainActivity m = main();

		// Newest first puts Milk at row 0 and Flour at row 1.
		list(m).performItemClick(null, 1, 0);
		SettingIngredientsActivity a = next(m);
		// The name can't be changed when editing.
		assertFalse(a.findViewById(R.id.etName).isEnabled());
		type(a, R.id.etPrice, "120");
		menu(a, R.id.action_ok);
		r = recipes.queryForId(r.id);
		// Raising flour's price from 60 to 120 doubles its line from 30 to 60, so the total
		// becomes 60 + 6 = 66 while calories stay 1948.
		assertEquals(66, r.cost, 1e-9);
		assertEquals(1948, r.calories, 1e-9);

		list(m).performItemClick(null, 0, 0);
		a = next(m);
		type(a, R.id.etCalories, "100");
		menu(a, R.id.action_ok);
		r = recipes.queryForId(r.id);
		// Milk's 100 calories give 200*100/100 = 200 for its line, so 1820 + 200 = 2020.
		assertEquals(2020, r.calories, 1e-9);
		JSONArray fu = new JSONArray(r.formulaJSONStr);
		// The per-line values in the formula JSON are rewritten too, and the earlier flour edit is
		// kept.
		assertEquals(60, fu.getJSONObject(0).getDouble("cost"), 1e-9);
		assertEquals(200, fu.getJSONObject(1).getDouble("calo"), 1e-9);
	}

	@Test
	public void deleteIngredientAfterConfirmShowsTutorial() {
		ingred("Flour", 0, 1000, 60, 364, "");
		MainActivity m = main();
		ListView lv = list(m);
		View tutorial = m.pagerAdapter.getItem(1).getView().findViewById(R.id.llTutorial);
		// The tutorial stays hidden while the list has an ingredient and is shown once the last
		// one is deleted.
		assertEquals(View.GONE, tutorial.getVisibility());

		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnDel).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());

		assertEquals(0, ingreds().countOf());
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, tutorial.getVisibility());
	}
}
