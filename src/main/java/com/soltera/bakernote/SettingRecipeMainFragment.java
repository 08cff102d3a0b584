/*
 * Builds the ingredient and summary tab of the recipe editor, reading and writing the shared
 * SettingRecipeActivity.recipe object directly rather than keeping its own copy. Ingredients are
 * added from stored Ingredients rows through a picker dialog, or as free-form entries through a
 * simple dialog. Each added entry is appended to recipe.arrFormula as a JSONObject, and its
 * calories and cost are added to the running totals. createFormulaView then rebuilds every row and
 * updateSettle refreshes the totals. Deleting a row reverses the totals and rebuilds the list. The
 * divisor field splits those totals into per-portion figures.
 */
package com.soltera.bakernote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecipeMainFragment extends Fragment  {

    private static final String TAG = SettingRecipeMainFragment.class.getSimpleName();

    LinearLayout llFormula;
    EditText etDiv;

    int[] CALORIES_UNIT = {100, 1, 100, 1}; // 0:100g ; 1:each; 2:100ml; 3:piece

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_setting_recipe_main, container, false);

        llFormula = (LinearLayout) rootView.findViewById(R.id.llFormula);

        etDiv = (EditText) rootView.findViewById(R.id.etDiv);

        // Runs only for non-empty text, so clearing the field leaves the last divisor in place
        // instead of resetting it to 1.
        etDiv.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Nothing*/}
            public void onTextChanged(CharSequence s, int start, int before, int count) {/* Nothing*/}
            public void afterTextChanged(Editable s) {
                if (etDiv.getText().length() > 0) {
                    updateDiv();
                }
            }
        });

        final EditText etName = (EditText) rootView.findViewById(R.id.etRecipeName);
        // Every keystroke copies the name into the shared recipe, so no separate save step is
        // needed for this fragment.
        etName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Nothing*/}
            public void onTextChanged(CharSequence s, int start, int before, int count) {/*Nothing*/}
            public void afterTextChanged(Editable s) {
                SettingRecipeActivity.recipe.name = etName.getText().toString();
            }
        });

        final EditText etReview = (EditText) rootView.findViewById(R.id.etReview);
        etReview.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Nothing*/}
            public void onTextChanged(CharSequence s, int start, int before, int count) {/*Nothing*/}
            public void afterTextChanged(Editable s) {
                SettingRecipeActivity.recipe.review = etReview.getText().toString();
            }
        });

        // Chooses the dialog by whether any stored ingredients exist. The database helper is
        // opened per click and closed right after counting.
        rootView.findViewById(R.id.btnAddIngredients).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataHelper db = new DataHelper(getActivity());
                final RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();
                if (ingredDB.countOf() == 0) {
                    openNoIngredientsDlg();
                }
                else {
                    openAddIngredientsDlg();
                }
                db.close();
            }
        });

        String recipeId = getActivity().getIntent().getStringExtra(SettingRecipeActivity.EXTRA_RECIPE_ID);
        // An extra id means an existing recipe is being opened. The divisor goes into the hint,
        // not the text, so the div TextWatcher does not fire and etDiv stays empty until the user
        // types.
        if (recipeId != null) { // view recipe
            etName.setText(SettingRecipeActivity.recipe.name);
            etReview.setText(SettingRecipeActivity.recipe.review);
            etDiv.setHint(String.valueOf(SettingRecipeActivity.recipe.div));
        }

        try {
            createFormulaView();
        } catch (JSONException e) {
            Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
        }

        // Totals are drawn once at creation. Later changes call updateSettle again with getView().
        updateSettle(rootView);

        return rootView;
    }

    private void createFormulaView() throws JSONException {
        // The whole list is rebuilt from arrFormula on every change. Each row's 1-based number and
        // delete index therefore always match its current position, for example after row 2 of 3
        // is deleted the old row 3 is redrawn as row 2.
        llFormula.removeAllViews();

        for(int i = 0; i < SettingRecipeActivity.recipe.arrFormula.length(); i++)
        {
            JSONObject fu = SettingRecipeActivity.recipe.arrFormula.getJSONObject(i);
            llFormula.addView(createListItem(i+1, fu));
        }
    }

    private void updateSettle(View rootView) {
        String settleCaloStr = Global.FormatDouble(SettingRecipeActivity.recipe.calories) + " Kcal";
        ((TextView) rootView.findViewById(R.id.tvSettleCalories)).setText(settleCaloStr);
        String settleCostStr = Global.FormatDouble(SettingRecipeActivity.recipe.cost) + " " + getString(R.string.dollar);
        ((TextView) rootView.findViewById(R.id.tvSettleCost)).setText(settleCostStr);

        // Per-portion rows appear only for a divisor above 1. For example, 800 Kcal with div 4
        // shows 200 Kcal per portion, while div 1 hides both per-portion rows.
        if (SettingRecipeActivity.recipe.div>1) {
            settleCaloStr = Global.FormatDouble(SettingRecipeActivity.recipe.calories / SettingRecipeActivity.recipe.div) + " Kcal";
            ((TextView) rootView.findViewById(R.id.tvSettleCaloriesPerDiv)).setText(settleCaloStr);
            settleCostStr = Global.FormatDouble(SettingRecipeActivity.recipe.cost / SettingRecipeActivity.recipe.div) + " " + getString(R.string.dollar);
            ((TextView) rootView.findViewById(R.id.tvSettleCostPerDiv)).setText(settleCostStr);

            rootView.findViewById(R.id.llSettlePerDivTitle).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llSettlePerDivValue).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.llSettlePerDivTitle).setVisibility(View.GONE);
            rootView.findViewById(R.id.llSettlePerDivValue).setVisibility(View.GONE);
        }
    }

    /**
     * Parses the divisor, ignores unparsable input by returning early, and clamps it to at least 1
     * so the per-portion division in updateSettle never divides by zero. For example, "0" or "-3"
     * both become 1, and "4" becomes 4.
     */
    private void updateDiv() {
        int div = 1;
        try {
            if (etDiv.getText().length() > 0) {
                div = Integer.valueOf(etDiv.getText().toString());
            }
        } catch (NumberFormatException e) {
            return;
        }
        div = Math.max(1, div);

        SettingRecipeActivity.recipe.div = div;

        updateSettle(getView());
    }

    /**
     * Renders one arrFormula entry, with idx as its 1-based display number. The unit field indexes
     * default_unit_list, so it must be a valid position in that array or the lookup throws.
     */
    private View createListItem(int idx, final JSONObject formula) throws JSONException {
        String secondTitle = getString(R.string.calories) + " " + Global.FormatDouble(formula.getDouble("calo")) + " Kcal";
        secondTitle += "    " + getString(R.string.cost) + " " + Global.FormatDouble(formula.getDouble("cost")) + getString(R.string.dollar);

        final String[] arrUnitStr = getResources().getStringArray(R.array.default_unit_list);
        String thirdTitle = Global.FormatDouble(formula.getDouble("qty"));
        thirdTitle += arrUnitStr[formula.getInt("unit")];

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.formula_item, null);
        ((TextView)v.findViewById(R.id.tvIndex)).setText(String.valueOf(idx));
        ((TextView)v.findViewById(R.id.tvTitle)).setText(formula.getString("ingred_name"));
        ((TextView)v.findViewById(R.id.tvSecondary)).setText(secondTitle);
        ((TextView)v.findViewById(R.id.tvThird)).setText(thirdTitle);
        // The delete handler first subtracts this entry's stored calo and cost from the totals,
        // then removes position idx-1 and rebuilds. It relies on the stored values being the same
        // ones that were added, so totals return exactly to their earlier value.
        v.findViewById(R.id.ivDel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    SettingRecipeActivity.recipe.calories -= formula.getDouble("calo");
                    SettingRecipeActivity.recipe.cost -= formula.getDouble("cost");
                    SettingRecipeActivity.recipe.arrFormula = Global.RemoveJSONArray(idx - 1, SettingRecipeActivity.recipe.arrFormula);
                    createFormulaView();
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
                }
                updateSettle(getView());
            }
        });

        return v;
    }

    /**
     * Loads all ingredients once and closes the database before the dialog opens, so the spinner,
     * the selection listener and the OK handler all share the same in-memory list by position.
     */
    private void openAddIngredientsDlg() {
        DataHelper db = new DataHelper(getActivity());
        final RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();

        final List<Ingredients> ingredList = ingredDB.queryForAll();
        db.close();

        AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());
        final View dlgView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_pick_ingredients, null);

        final Spinner spIngredients = (Spinner) dlgView.findViewById(R.id.spIngredients);
        // Choosing an ingredient updates the unit labels and stock value shown in the dialog.
        spIngredients.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDlgContent(dlgView, ingredList.get(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {/*Nothing*/}
        });

        List<String> list = new ArrayList<String>();
        for (Ingredients ingred : ingredList) {
            list.add(ingred.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spIngredients.setAdapter(adapter);

        dlgBld.setTitle(R.string.add_ingredients);
        dlgBld.setView(dlgView);
        dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The spinner position indexes ingredList directly, which works because the
                // adapter list was built in the same order.
                int pos = spIngredients.getSelectedItemPosition();
                Ingredients ingred = ingredList.get(pos);

                final EditText etQuantity = (EditText) dlgView.findViewById(R.id.etQuantity);
                String quantityStr = etQuantity.getText().toString();
                // The dialog closes on OK either way, so an empty or unparsable quantity only
                // shows a toast and adds nothing.
                if (quantityStr.length() == 0) {
                    Toast.makeText(getActivity(), R.string.input_quantity_error, Toast.LENGTH_SHORT).show();
                }
                else {
                    double quantity = 0;
                    try {
                        quantity = Double.valueOf(quantityStr);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), R.string.input_quantity_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int[] caloriesUnitList = getResources().getIntArray(R.array.default_calories_unit_list);
                    // Calories are per reference amount of the ingredient's unit, taken from
                    // default_calories_unit_list. If that entry is 100 (per 100 g), 350 Kcal with
                    // 250 g gives 350 * 250 / 100 = 875.
                    double calo = ingred.calories * quantity / caloriesUnitList[ingred.unit];
                    // Cost is scaled by the share of the stocked weight used. For example, price
                    // 60 for 1000 g with 250 g used gives 60 * 0.25 = 15.
                    double cost = ingred.price * (quantity/ingred.weight);

                    // Stores the computed calo and cost in the entry so a later delete can
                    // subtract exactly these amounts.
                    JSONObject formula = new JSONObject();
                    try {
                        formula.put("ingred_id", ingred.id);
                        formula.put("ingred_name", ingred.name);
                        formula.put("qty", quantity);
                        formula.put("cost", cost);
                        formula.put("calo", calo);
                        formula.put("unit", ingred.unit);
                        SettingRecipeActivity.recipe.arrFormula.put(formula);
                        SettingRecipeActivity.recipe.calories += calo;
                        SettingRecipeActivity.recipe.cost += cost;

                        createFormulaView();
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
                    }
                    updateSettle(getView());
                }
            }
        });

        // The negative button is reused to switch to the free-form add dialog rather than to
        // cancel.
        dlgBld.setNegativeButton(getString(R.string.simple_add_ingred), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openSimpleAddIngredients();
            }
        });

        dlgBld.show();
    }

    /**
     * Maps unit codes 0 to 3 onto both the stock and usage labels. Any other code leaves the
     * layout's existing label text unchanged.
     */
    private void setDlgContent(View view, Ingredients ingred) {

        final TextView tvStockUnit = (TextView) view.findViewById(R.id.tvStockUnit);
        final TextView tvUsageUnit = (TextView) view.findViewById(R.id.tvUsageUnit);

        if (ingred.unit == 0) {
            tvStockUnit.setText(R.string.gram);
            tvUsageUnit.setText(R.string.gram);
        }
        else if (ingred.unit == 1) {
            tvStockUnit.setText(R.string.each);
            tvUsageUnit.setText(R.string.each);
        }
        else if (ingred.unit == 2) {
            tvStockUnit.setText(R.string.ml);
            tvUsageUnit.setText(R.string.ml);
        }
        else if (ingred.unit == 3) {
            tvStockUnit.setText(R.string.pieces);
            tvUsageUnit.setText(R.string.pieces);
        }

        final TextView tvStock = (TextView) view.findViewById(R.id.tvStock);
        // Shows the ingredient's stocked weight, the same value used as the cost denominator.
        tvStock.setText(String.valueOf(ingred.weight));
    }

    private void openNoIngredientsDlg() {
        AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());
        dlgBld.setTitle(R.string.app_name);
        dlgBld.setMessage(R.string.no_ingredients_info);
        // OK here leaves the recipe editor's flow and opens the ingredient settings screen to
        // create stored ingredients.
        dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                Intent i = new Intent(getActivity(), SettingIngredientsActivity.class);
                getActivity().startActivity(i);
            }
        });

        dlgBld.setNegativeButton(getString(R.string.simple_add_ingred), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openSimpleAddIngredients();
            }
        });

        dlgBld.show();
    }

    private void openSimpleAddIngredients() {

        final View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_pick_ingred_simple, null);
        final TextView tvUsageUnit = (TextView) dlgView.findViewById(R.id.tvUsageUnit);
        final Spinner spUnit = (Spinner) dlgView.findViewById(R.id.spUnit);
        // Keeps the usage-unit label in step with the chosen unit, using the same string array
        // that createListItem uses to print the unit.
        spUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String[] unitList = getActivity().getResources().getStringArray(R.array.default_unit_list);
                tvUsageUnit.setText(unitList[position]);
            }

            public void onNothingSelected(AdapterView<?> parent) { /*nothing*/ }
        });

        AlertDialog.Builder dlgBld = new AlertDialog.Builder(getContext());
        dlgBld.setTitle(R.string.app_name);
        dlgBld.setView(dlgView);
        dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText etIngredName = (EditText) dlgView.findViewById(R.id.etIngredName);
                String ingredName = etIngredName.getText().toString();

                // The name is checked before the quantity, so only the first missing field is
                // reported.
                if (ingredName.length() == 0) {
                    Toast.makeText(getActivity(), R.string.input_ingred_name_error, Toast.LENGTH_SHORT).show();
                } else {
                    final EditText etQuantity = (EditText) dlgView.findViewById(R.id.etQuantity);
                    String quantityStr = etQuantity.getText().toString();
                    if (quantityStr.length() == 0) {
                        Toast.makeText(getActivity(), R.string.input_quantity_error, Toast.LENGTH_SHORT).show();
                    } else {
                        double quantity = 0;
                        try {
                            quantity = Double.valueOf(quantityStr);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), R.string.input_quantity_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final Spinner spUnit = (Spinner) dlgView.findViewById(R.id.spUnit);

                        JSONObject formula = new JSONObject();
                        try {
                            // Free-form entries have id -1 and zero cost and calories, so they
                            // leave the totals unchanged. Deleting them subtracts zero.
                            formula.put("ingred_id", -1);
                            formula.put("ingred_name", ingredName);
                            formula.put("qty", quantity);
                            formula.put("cost", 0);
                            formula.put("calo", 0);
                            // The spinner position becomes the stored unit code, matching the
                            // index createListItem uses into default_unit_list.
                            formula.put("unit", spUnit.getSelectedItemPosition());
                            SettingRecipeActivity.recipe.arrFormula.put(formula);

                            createFormulaView();
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
                        }
                        // Called even though the totals did not change, mirroring the other add
                        // paths.
                        updateSettle(getView());
                    }
                }
            }
        });

        dlgBld.setNegativeButton(android.R.string.cancel, null);

        dlgBld.show();
    }

}
