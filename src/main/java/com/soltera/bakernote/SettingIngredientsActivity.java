/*
 * Lets the user enter a new ingredient or edit an existing one, and saves it through the ORMLite
 * DAO that DataHelper provides. onCreate reads an id from the intent. A positive id loads that row
 * into the form and locks the name and unit; otherwise the form starts empty, dated today. Date
 * pickers, a calories preset dialog and the unit spinner fill in or relabel fields. The OK menu
 * item runs done(), which validates, saves and finishes, and on edits that change price, weight or
 * calories it also rewrites the formula JSON and totals of recipes using the ingredient.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;
import com.soltera.bakernote.db.Recipe;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingIngredientsActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Intent extra key for the id of the ingredient to edit; leaving it out opens the form for a
	 * new ingredient.
	 */
	public static final String EXTRA_INGREDIENTS_ID = "EXTRA_INGREDIENTS_ID";
	private static final String TAG = SettingIngredientsActivity.class
			.getSimpleName();
	Spinner spUnit;
	/**
	 * Row id being edited, or -1 when the extra is absent; any value above 0 puts both onCreate
	 * and done() into edit mode.
	 */
	int ingredId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_ingredients);
		setTitle(R.string.new_ingredients);

		changeColorStyle();

		findViewById(R.id.ivShowBuyDatePickerDlg).setOnClickListener(this);
		findViewById(R.id.ivShowExpDatePickerDlg).setOnClickListener(this);
		findViewById(R.id.ivShowCaloriesDlg).setOnClickListener(this);

		spUnit = (Spinner) findViewById(R.id.spUnit);
		spUnit.setOnItemSelectedListener(this);

		ingredId = getIntent().getIntExtra(EXTRA_INGREDIENTS_ID, -1);

		if (ingredId > 0) {

			DataHelper db = new DataHelper(this);
			RuntimeExceptionDao<Ingredients, Integer> ingredDB = db
					.getIngredientsDao();

			// queryForEq returns a list and get(0) takes its first element, so the id must name an
			// existing row.
			Ingredients ingred = ingredDB.queryForEq("id",
					ingredId).get(0);
			db.close();

			EditText etName = (EditText) findViewById(R.id.etName);
			etName.setText(ingred.name);
			// Name and unit are locked when editing, so only quantity, price, calories and dates
			// can change.
			etName.setEnabled(false);

			EditText etWeight = (EditText) findViewById(R.id.etWeight);
			etWeight.setText(Global.FormatDouble(ingred.weight));

			EditText etCalories = (EditText) findViewById(R.id.etCalories);
			etCalories.setText(Global.FormatDouble(ingred.calories));

			EditText etPrice = (EditText) findViewById(R.id.etPrice);
			etPrice.setText(Global.FormatDouble(ingred.price));

			TextView tvBuyDate = (TextView) findViewById(R.id.tvBuyDate);
			tvBuyDate.setText(ingred.buyDate);

			TextView tvShelfLife = (TextView) findViewById(R.id.tvShelfLife);
			tvShelfLife.setText(ingred.expDate);

			// The unit is stored as the spinner position; selecting it also fires onItemSelected,
			// which relabels the quantity fields through changeUnit.
			spUnit.setSelection(ingred.unit);
			spUnit.setEnabled(false);

		} else {
			Calendar cal = Calendar.getInstance();

			TextView tvBuyDate = (TextView) findViewById(R.id.tvBuyDate);
			// A new ingredient starts with today as its buy date, in the same format the picker
			// listener writes.
			tvBuyDate.setText(Global.BUY_DATE_SDF.format(cal.getTime()));
			tvBuyDate.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setting_cookbook_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {

		case R.id.action_ok:
			try {
				// done() shows its own toast and returns on validation errors, so only JSON errors
				// from the recipe rewrite reach this catch.
				done();
			} catch (JSONException e) {
				Toast.makeText(this, R.string.json_parse_fail,
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.action_close:
			finish();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ivShowBuyDatePickerDlg) {
			// Both pickers open on the current date, not on the date already shown in the field.
			Calendar cal = Calendar.getInstance();

			DatePickerDialog datePickerDlg = new DatePickerDialog(this,
					buyDatePicker, cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			datePickerDlg.show();
		} else if (v.getId() == R.id.ivShowExpDatePickerDlg) {

			Calendar cal = Calendar.getInstance();

			DatePickerDialog datePickerDlg = new DatePickerDialog(this,
					expDatePicker, cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			datePickerDlg.show();
		} else if (v.getId() == R.id.ivShowCaloriesDlg) {
			final EditText etCalories = (EditText) findViewById(R.id.etCalories);
			AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);

			LayoutInflater inflater = LayoutInflater.from(this);
			final View dlgView = inflater.inflate(
					R.layout.dlg_custom_calories, null);

			dlgBld.setTitle(R.string.app_name);
			dlgBld.setView(dlgView);

			dlgBld.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Spinner spCalories = (Spinner) dlgView.findViewById(R.id.spCalories);
							// The dialog spinner's position indexes this array, so its entries
							// must line up with the spinner's choices; the chosen preset is
							// written to the calories field as an integer.
							int[] arrCalories = getResources().getIntArray(R.array.default_calories_array);

							int pos = spCalories.getSelectedItemPosition();
							etCalories.setText(String.valueOf(arrCalories[pos]));
						}
					});
			dlgBld.setNegativeButton(android.R.string.cancel, null);

			dlgBld.show();
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		changeUnit(position);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Writes the picked date into the buy date field; the expiry listener below does the same for
	 * the shelf life field, and both use BUY_DATE_SDF so the stored strings share one format.
	 */
	DatePickerDialog.OnDateSetListener buyDatePicker = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			TextView tvBuyDate = (TextView) findViewById(R.id.tvBuyDate);
			tvBuyDate.setText(Global.BUY_DATE_SDF.format(cal.getTime()));
			tvBuyDate.setVisibility(View.VISIBLE);

		}
	};

	DatePickerDialog.OnDateSetListener expDatePicker = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			TextView tvShelfLife = (TextView) findViewById(R.id.tvShelfLife);
			tvShelfLife.setText(Global.BUY_DATE_SDF.format(cal.getTime()));
			tvShelfLife.setVisibility(View.VISIBLE);

		}
	};

	/**
	 * Sets the quantity, unit and calories-per-unit labels for spinner positions 0 gram, 1 each, 2
	 * ml and 3 piece; any other position leaves the labels unchanged.
	 */
	private void changeUnit(int unitType) {

		TextView tvQuantity = (TextView) findViewById(R.id.tvQuantity);
		TextView tvUnit = (TextView) findViewById(R.id.tvUnit);
		TextView tvCaloriesPerUnit = (TextView) findViewById(R.id.tvCaloriesPerUnit);

		if (unitType == 0) {
			tvQuantity.setText(R.string.weight);
			tvUnit.setText(R.string.gram);
			tvCaloriesPerUnit.setText(R.string.calories_per_gram);
		} else if (unitType == 1) {
			tvQuantity.setText(R.string.amount);
			tvUnit.setText(R.string.each);
			tvCaloriesPerUnit.setText(R.string.calories_per_each);
		} else if (unitType == 2) {
			tvQuantity.setText(R.string.weight);
			tvUnit.setText(R.string.ml);
			tvCaloriesPerUnit.setText(R.string.calories_per_ml);
		} else if (unitType == 3) {
			tvQuantity.setText(R.string.amount);
			tvUnit.setText(R.string.pieces);
			tvCaloriesPerUnit.setText(R.string.calories_per_piece);
		}

	}

	@SuppressLint("NewApi")
	private void changeColorStyle() {

		SharedPreferences sp = this.getSharedPreferences(Global.SP_NAME,
				Context.MODE_PRIVATE);
		// Index into Global's colour arrays, defaulting to 0 when no style has been saved.
		int idx = sp.getInt(Global.PREF_COLOR_STYLE, 0);

		// The status bar colour is only set on Lollipop and later, while the action bar is tinted
		// on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(
					Global.ArrColorStatusStyle[idx]));
		}

		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						Global.ArrColorStyle[idx])));
	}

	/**
	 * Checks the form in order and stops at the first problem with a toast. Name, quantity, price
	 * and buy date are required, and quantity, price and any non-empty calories value must parse
	 * as floats. Blank calories count as 0, and the expiry date is saved as whatever text the
	 * field holds, possibly empty.
	 */
	private void done() throws JSONException {
		EditText etName = (EditText) findViewById(R.id.etName);

		String name = etName.getText().toString();

		if (name.length() == 0) {
			Toast.makeText(this, R.string.input_ingred_name_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		int unit = spUnit.getSelectedItemPosition();

		EditText etWeight = (EditText) findViewById(R.id.etWeight);

		String weightStr = etWeight.getText().toString();

		if (weightStr.length() == 0) {
			Toast.makeText(this, R.string.input_quantity_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		float weight;

		try {
			weight = Float.valueOf(weightStr);
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.input_quantity_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		EditText etPrice = (EditText) findViewById(R.id.etPrice);

		String priceStr = etPrice.getText().toString();

		if (priceStr.length() == 0) {
			Toast.makeText(this, R.string.input_price_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		float price;

		try {
			price = Float.valueOf(priceStr);
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.input_price_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		TextView tvBuyDate = (TextView) findViewById(R.id.tvBuyDate);

		String buyDate = tvBuyDate.getText().toString();

		if (buyDate.length() == 0) {

			Toast.makeText(this, R.string.input_buy_date_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		TextView tvShelfLife = (TextView) findViewById(R.id.tvShelfLife);

		String expDate = tvShelfLife.getText().toString();

		EditText etCalories = (EditText) findViewById(R.id.etCalories);
		
		String caloriesStr = etCalories.getText().toString();
		
		float calories = 0;
		try {
			if (caloriesStr.length() > 0) {
				calories = Float.valueOf(caloriesStr);
			}
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.input_calories_error, Toast.LENGTH_SHORT)
			.show();
			return;
		}

		Ingredients ingred = new Ingredients();
		ingred.name = name;
		ingred.unit = unit;
		ingred.price = price;
		ingred.weight = weight;
		ingred.calories = calories;
		ingred.buyDate = buyDate;
		ingred.expDate = expDate;

		DataHelper db = new DataHelper(this);
		RuntimeExceptionDao<Ingredients, Integer> ingredDB = db
				.getIngredientsDao();

		// When editing, the recipes that use this ingredient are recomputed before the row is
		// overwritten, if a value that feeds their totals has changed.
		if (ingredId > 0) {
			List<Ingredients> list = ingredDB.queryForEq("id", ingredId);
			Ingredients oldIngred = list.get(0);
			
			// This is an exact float comparison, so any change in one of these values, however
			// small, triggers the rewrite.
			if (oldIngred.price != ingred.price
				|| oldIngred.weight != ingred.weight
				|| oldIngred.calories != ingred.calories) {
			
				RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
				QueryBuilder<Recipe, Integer> query = recipeDB.queryBuilder();
				
				// A SQLException while building or preparing the query skips all recipe updates,
				// but the ingredient row below is still updated.
				try {
					// The trailing comma stops partial id matches: for id 5 the pattern matches
					// text containing "ingred_id":5, but not "ingred_id":56,.
					query.where().like("formula", "%\"ingred_id\":"+ingredId+","+"%");
					
					List<Recipe> recipeList = recipeDB.query(query.prepare());
					
					if(recipeList.size() > 0){
						
						for(Recipe r :  recipeList){
							// The stored string is parsed as a JSON array of objects whose keys
							// ingred_id, qty, unit, calo and cost are read below.
							r.arrFormula = new JSONArray(r.formulaJSONStr);
							JSONObject formula = null;
							
							for (int i = 0; i < r.arrFormula.length(); i++) {
								 formula = r.arrFormula.getJSONObject(i);
								 
								 int fuId = formula.getInt("ingred_id");
								 
								 if(fuId == ingredId){
									 // The matching entry is removed from the array, and the
									 // returned array replaces arrFormula. The formula variable
									 // still points to that entry, so it can be changed and
									 // appended back below.
									 r.arrFormula = Global.RemoveJSONArray(i, r.arrFormula);
									 break;
								 }								
							}
							
							double fuQty = formula.getDouble("qty");
							
							double fuCalo = formula.getDouble("calo");
							double fuCost = formula.getDouble("cost");
							int fuUnit = formula.getInt("unit");
							
							// The entry's old calo and cost are subtracted before the new values
							// are added, which keeps the recipe totals equal to the sum of their
							// entries.
							r.calories -= fuCalo;
							r.cost -= fuCost;
							
							// Same divisor as the recipe screen (default_calories_unit_list): per 100 g
							// or 100 ml, 350 calories with qty 200 gives 350*200/100 = 700; per each
							// or piece, 90 with qty 3 gives 270.
							double calo = ingred.calories*fuQty/getResources().getIntArray(R.array.default_calories_unit_list)[fuUnit];
							// Cost scales the price by the share of the package used: price 3000
							// for weight 1000 and qty 200 gives 3000*(200/1000) = 600.
							double cost = ingred.price*(fuQty/ingred.weight);
							
							formula.put("calo", calo);
							formula.put("cost", cost);
							// The updated entry is appended at the end, so after an edit it
							// becomes the last item in the recipe's list.
							r.arrFormula.put(formula);
							r.formulaJSONStr = r.arrFormula.toString();
							
							r.calories += calo;
							r.cost += cost;
							
							recipeDB.update(r);
						}
					}
					
				} catch (SQLException e) {
					
				}
			}
						
			// Setting the id makes update overwrite the existing row rather than add a new one.
			ingred.id = ingredId;
			ingredDB.update(ingred);
		} else {
			ingredDB.create(ingred);
		}
		db.close();

		// Finishing only after the database is closed returns to the previous screen with the
		// change already stored.
		finish();

	}

}
