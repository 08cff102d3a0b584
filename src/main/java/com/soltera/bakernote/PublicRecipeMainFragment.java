/*
 * Shows a read-only summary of the recipe in PublicRecipeActivity.recipe: author, name, review,
 * division count, calorie and cost totals, and one numbered row per formula entry. It reads that
 * static field directly, so it must be set before this view is created. updateSettle fills the
 * totals and per-division values, and createFormulaView rebuilds llFormula from arrFormula through
 * createListItem.
 */
package com.soltera.bakernote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicRecipeMainFragment extends Fragment {
	private static final String TAG = PublicRecipeMainFragment.class.getSimpleName();
	LinearLayout llFormula;	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_public_recipe_main, container, false);
		
		llFormula = (LinearLayout) rootView.findViewById(R.id.llFormula);		
		
		TextView tvUserName = (TextView) rootView.findViewById(R.id.tvUserName);
		tvUserName.setText(PublicRecipeActivity.recipe.userName);
		
		TextView tvRecipeName = (TextView) rootView.findViewById(R.id.tvRecipeName);
		tvRecipeName.setText(PublicRecipeActivity.recipe.name);
		
		TextView tvReview = (TextView) rootView.findViewById(R.id.tvReview);
		tvReview.setText(PublicRecipeActivity.recipe.review);
		
		TextView tvDiv = (TextView) rootView.findViewById(R.id.tvDiv);
		// div is shown as a plain number, the same value updateSettle divides by.
		tvDiv.setText(String.valueOf(PublicRecipeActivity.recipe.div));
			
		// The totals come from the recipe itself, so they are shown even when a formula entry
		// fails to parse; that failure is reported.
		updateSettle(rootView);
		try {			
			createFormulaView();
		} catch (JSONException e) {
			Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
		}
		
		return rootView;		
	}
	private void createFormulaView() throws JSONException{		
		// Existing rows are removed first, so a repeated call does not duplicate them.
		llFormula.removeAllViews();
		
		// Rows are numbered from 1. A parse error stops the loop and keeps the rows already added.
		for(int i=0;i<PublicRecipeActivity.recipe.arrFormula.length();i++){
			JSONObject fu = PublicRecipeActivity.recipe.arrFormula.getJSONObject(i);
			llFormula.addView(createListItem(i+1, fu));			
		}
		
	}	
	private void updateSettle(View rootView){
		String settleCaloStr = Global.FormatDouble(PublicRecipeActivity.recipe.calories)+" Kcal";
		((TextView)rootView.findViewById(R.id.tvSettleCalories)).setText(settleCaloStr);
		
		String settleCostStr = Global.FormatDouble(PublicRecipeActivity.recipe.cost)+" "+getString(R.string.dollar);
		((TextView)rootView.findViewById(R.id.tvSettleCost)).setText(settleCostStr);
				
		// Per-division rows appear only when div is above 1. For example, calories 1200, cost 80
		// and div 4 give 300 and 20 before Global.FormatDouble formats them. A div of 1 or less
		// hides both rows.
		if(PublicRecipeActivity.recipe.div > 1){
			settleCaloStr = Global.FormatDouble(PublicRecipeActivity.recipe.calories/PublicRecipeActivity.recipe.div)+" Kcal";
			((TextView)rootView.findViewById(R.id.tvSettleCaloriesPerDiv)).setText(settleCaloStr);
			
			settleCostStr = Global.FormatDouble(PublicRecipeActivity.recipe.cost/PublicRecipeActivity.recipe.div)+" "+getString(R.string.dollar);
			((TextView)rootView.findViewById(R.id.tvSettleCostPerDiv)).setText(settleCostStr);
			
			rootView.findViewById(R.id.llSettlePerDivTitle).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.llSettlePerDivValue).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.llSettlePerDivTitle).setVisibility(View.GONE);
			rootView.findViewById(R.id.llSettlePerDivValue).setVisibility(View.GONE);
		}
	}
	/**
	 * Each formula entry needs calo, cost, qty, unit and ingred_name, and a missing key throws
	 * JSONException. unit indexes default_unit_list, so unit 2 appends that array's third string
	 * directly after the quantity.
	 */
	private View createListItem(int idx, JSONObject formula) throws JSONException{		
		String secondTitle = getString(R.string.calories)+" "+Global.FormatDouble(formula.getDouble("calo")) + " Kcal";
		secondTitle += "    "+getString(R.string.cost)+" "+Global.FormatDouble(formula.getDouble("cost")) + getString(R.string.dollar);				
		
		String[] arrUnitStr = getResources().getStringArray(R.array.default_unit_list);
		String thirdTitle = Global.FormatDouble(formula.getDouble("qty"));
		thirdTitle += arrUnitStr[formula.getInt("unit")];
				 
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.formula_item, null);
            ((TextView)v.findViewById(R.id.tvIndex)).setText(String.valueOf(idx));
            ((TextView)v.findViewById(R.id.tvTitle)).setText(formula.getString("ingred_name"));                
            ((TextView)v.findViewById(R.id.tvSecondary)).setText(secondTitle);
            ((TextView)v.findViewById(R.id.tvThird)).setText(thirdTitle);  
            
            // The formula_item layout has a delete icon; hiding it leaves the row for display
            // only.
            v.findViewById(R.id.ivDel).setVisibility(View.GONE);
		return v;
	}	
}
