/*
 * Edits the ordered list of preparation steps held in the shared
 * SettingRecipeActivity.recipe.arrProc, where each step is a JSONObject with a proc_content
 * string. Steps are appended from an input field, deleted by position, or edited in place. Add and
 * delete both rebuild the whole list, which keeps the numbering in step. The tvNextIdx label
 * always shows the number the next added step will receive, which is the array length plus 1, and
 * it is refreshed after each add or delete.
 */
package com.soltera.bakernote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecipeProcessFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = SettingRecipeProcessFragment.class.getSimpleName();

    LinearLayout llProc;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_setting_recipe_proc, container, false);

        llProc = (LinearLayout) rootView.findViewById(R.id.llProcess);

        rootView.findViewById(R.id.btnAddProc).setOnClickListener(this);

        ((TextView)rootView.findViewById(R.id.tvNextIdx)).setText(String.valueOf(SettingRecipeActivity.recipe.arrProc.length()+1));

        try {
            createProcessView();
        } catch (JSONException e) {
            Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    private void createProcessView() throws JSONException {
        // Rebuilding from scratch renumbers every row, so each row's captured idx matches its
        // current array position after a delete.
        llProc.removeAllViews();

        for(int i = 0; i < SettingRecipeActivity.recipe.arrProc.length(); i++)
        {
            JSONObject proc = SettingRecipeActivity.recipe.arrProc.getJSONObject(i);
            llProc.addView(createListItem(i+1, proc));
        }
    }

    private View createListItem(final int idx, final JSONObject proc) throws JSONException {
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.proc_item, null);
        ((TextView)contentView.findViewById(R.id.tvIndex)).setText(String.valueOf(idx));
        ((TextView)contentView.findViewById(R.id.tvTitle)).setText(proc.getString("proc_content"));
        // Removes the step at idx-1, rebuilds the rows, then updates the next-step number to the
        // new length plus 1.
        contentView.findViewById(R.id.ivDel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingRecipeActivity.recipe.arrProc = Global.RemoveJSONArray(idx - 1, SettingRecipeActivity.recipe.arrProc);
                try {
                    createProcessView();
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
                }
                ((TextView) getView().findViewById(R.id.tvNextIdx)).setText(String.valueOf(SettingRecipeActivity.recipe.arrProc.length() + 1));
            }
        });
        // Tapping the step text switches that row into inline edit mode.
        contentView.findViewById(R.id.tvTitle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchToEdit(contentView, (TextView)v, idx);
            }
        });

        return contentView;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddProc:
                EditText etProc = (EditText) getView().findViewById(R.id.etProc);
                String procContent = etProc.getText().toString();
                // Empty input is ignored silently. Otherwise the step is appended, the next number
                // is advanced and the input is cleared before the list is rebuilt.
                if (procContent.length() != 0) {
                    try {
                        JSONObject proc = new JSONObject();
                        proc.put("proc_content", procContent);
                        SettingRecipeActivity.recipe.arrProc.put(proc);

                        ((TextView)getView().findViewById(R.id.tvNextIdx)).setText(String.valueOf(SettingRecipeActivity.recipe.arrProc.length()+1));
                        ((EditText)getView().findViewById(R.id.etProc)).setText("");

                        createProcessView();
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Hides the text and delete icon and shows the done icon plus an EditText prefilled with the
     * current text. Only one of the delete or done icons is visible at a time, so a row cannot be
     * deleted mid-edit.
     */
    private void switchToEdit(final View contentView, TextView v, final int idx) {
        TextView tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);
        contentView.findViewById(R.id.ivDel).setVisibility(View.GONE);
        contentView.findViewById(R.id.ivDone).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.ivDone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    editFinish(contentView, idx);
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.json_parse_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        EditText etTitle = (EditText) contentView.findViewById(R.id.etTitle);
        etTitle.setText(tvTitle.getText());
        etTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the row's normal view. An empty edit discards the change and keeps the old text.
     */
    private void editFinish(View contentView, final int idx) throws JSONException {
        contentView.findViewById(R.id.ivDel).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.ivDone).setVisibility(View.GONE);
        EditText etTitle = (EditText) contentView.findViewById(R.id.etTitle);
        String text = etTitle.getText().toString();
        etTitle.setVisibility(View.GONE);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.VISIBLE);
        if (text.length() != 0) {
            tvTitle.setText(text);
            JSONObject proc = new JSONObject();
            proc.put("proc_content", text);
            // JSONArray.put(int, Object) replaces the element at idx-1, so the step keeps its
            // position. Only this row's text is updated, and the list is not rebuilt.
            SettingRecipeActivity.recipe.arrProc.put(idx - 1, proc);
        }
    }
}
