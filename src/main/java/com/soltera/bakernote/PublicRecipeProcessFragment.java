/*
 * Lists the steps of PublicRecipeActivity.recipe as numbered, read-only proc_item rows, one for
 * each entry of arrProc, built when the view is created. A parse failure shows a toast and keeps
 * the rows added before it.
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

public class PublicRecipeProcessFragment extends Fragment {
	private static final String TAG = PublicRecipeProcessFragment.class.getSimpleName();
	LinearLayout llProc;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_public_recipe_proc, container, false);
						
		llProc = (LinearLayout) rootView.findViewById(R.id.llProcess);
			try {
				createProcessView();
			} catch (JSONException e) {
				Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
			}
		
		return rootView;		
	}	
	private void createProcessView() throws JSONException{
		// Existing rows are removed first, so a rebuild does not duplicate steps.
		llProc.removeAllViews();
				
		for(int i=0;i<PublicRecipeActivity.recipe.arrProc.length();i++){
			JSONObject proc = PublicRecipeActivity.recipe.arrProc.getJSONObject(i);	
			llProc.addView(createListItem(i+1, proc));
		}
	}	
	/**
	 * Each step needs proc_content or a JSONException is thrown. The delete icon of the proc_item
	 * layout is hidden so the row is display-only.
	 */
	private View createListItem(int idx, JSONObject proc) throws JSONException{
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.proc_item, null);
            ((TextView)v.findViewById(R.id.tvIndex)).setText(String.valueOf(idx));
            ((TextView)v.findViewById(R.id.tvTitle)).setText(proc.getString("proc_content"));            
            v.findViewById(R.id.ivDel).setVisibility(View.GONE);
		return v;
	}	
}
