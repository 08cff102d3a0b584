/*
 * Shows the stored ingredients as a list, newest id first, and lets the user open or delete each
 * one. onResume toggles the tutorial panel by row count and rebuilds the list every time, so
 * changes made in another screen appear on return. createListView loads ingredList and builds a
 * SimpleAdapter whose rows hold the Ingredients object itself, which a custom binder turns into
 * the name, a date line and a delete button. Row taps open SettingIngredientsActivity with the
 * ingredient's id, and the delete button asks for confirmation, deletes through the DAO and
 * rebuilds the list.
 */
package com.soltera.bakernote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Ingredients;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IngredientsFragment extends Fragment
	implements AdapterView.OnItemClickListener
{
	private static final String TAG = IngredientsFragment.class.getSimpleName();
	/**
	 * Adapter keys, matched by position to tvName, tvSubTitle and btnDel in createListView.
	 */
	private static final String ITEM_TITLE = "title";
	private static final String ITEM_DESC = "desc";
    private static final String ITEM_DEL = "del";
	
	/*** UI ***/
	ListView lvIngredients;
	
	/**
	 * Kept in the same order as the adapter rows, so onItemClick indexes it directly by row
	 * position.
	 */
	List<Ingredients> ingredList;
	
	public IngredientsFragment()
	{
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_ingredients, container, false);
		
		lvIngredients = (ListView) rootView.findViewById(R.id.lvIngredients);
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		// if no ingredients now, let's show some tips...
		DataHelper db = new DataHelper(getActivity());
		RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();
		// The tutorial panel is visible only while the table is empty.
		if (ingredDB.countOf() == 0)
		{
			getView().findViewById(R.id.llTutorial).setVisibility(View.VISIBLE);
		}
		else
		{
			getView().findViewById(R.id.llTutorial).setVisibility(View.GONE);
		}
		
		createListView();
		// always create list view in case be added some ingredients
		super.onResume();
	}
	
	private void createListView()
	{	
		List<Map<String,?>> ingredMap = new LinkedList<Map<String,?>>();
		
		DataHelper db = new DataHelper(getActivity());
		RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();
		
		// Descending id order puts the newest entries first.
		QueryBuilder<Ingredients, Integer> query = ingredDB.queryBuilder().orderBy("id", false);
		try
		{
			ingredList = query.query();
		}
		catch (SQLException e)
		{
			// A query error returns before the adapter is touched, leaving the previous list and
			// ingredList unchanged.
			return;
		}
		
		for (Ingredients ingred : ingredList)
		{
			ingredMap.add(createListItem(ingred));
		}
		
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), ingredMap, 
				R.layout.ingredients_list_item,
				new String[]{ITEM_TITLE, ITEM_DESC, ITEM_DEL},
				new int[]{R.id.tvName, R.id.tvSubTitle, R.id.btnDel});
		
		// Binds every view itself and returns true, so SimpleAdapter's default text binding never
		// runs; data is the Ingredients object stored under the view's key.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) 
			{
				// bind title
				if (view.getId() == R.id.tvName)
				{
					Ingredients ingred = (Ingredients) data;
					TextView tv = (TextView) view;
					tv.setText(ingred.name);
					
					// The name turns red when Global.CheckExpDate returns true for the expiry
					// date, and black otherwise.
					if (Global.CheckExpDate(ingred.expDate))
					{
						tv.setTextColor(Color.RED);
					}
					else
					{
						tv.setTextColor(Color.BLACK);
					}
				}
				
				// bind subtitle
				if (view.getId() == R.id.tvSubTitle)
				{
					Ingredients ingred = (Ingredients) data;
					TextView tv = (TextView) view;
					
					// Without an expiry date the line shows the buy date in gray; with one it
					// shows the shelf-life date, red under the same CheckExpDate test.
					if (ingred.expDate == null || ingred.expDate.length() == 0)
					{
						tv.setText(getString(R.string.buy_date) + " " + ingred.buyDate);
						tv.setTextColor(Color.GRAY);
					}
					else
					{
						tv.setText(getString(R.string.shelf_life) + " " + ingred.expDate);
						
						if (Global.CheckExpDate(ingred.expDate))
						{
							tv.setTextColor(Color.RED);
						}
						else
						{
							tv.setTextColor(Color.GRAY);
						}
					}
				}
				
				if (view.getId() == R.id.btnDel)
				{					
					final Ingredients ingred = (Ingredients) data;
					// The listener is set again on every bind, so a recycled row deletes the
					// ingredient it currently shows.
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							deleteIngredients(ingred);
						}
					});
				}
				return true;
			}
		
		});
		
		lvIngredients.setAdapter(adapter);	
		lvIngredients.setOnItemClickListener(this);
	}
	
	/**
	 * Stores the same object under all three keys, one for each bound view.
	 */
	private Map<String, ?> createListItem(final Ingredients ingred)
	{
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_TITLE, ingred);
		item.put(ITEM_DESC, ingred);
		item.put(ITEM_DEL, ingred);

		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Ingredients ingred = ingredList.get(position);
		
		Intent i = new Intent(getActivity(), SettingIngredientsActivity.class);
		i.putExtra(SettingIngredientsActivity.EXTRA_INGREDIENTS_ID, ingred.id);
		getActivity().startActivity(i);
	}

      /**
       * Asks for confirmation with the ingredient's name; only OK deletes, and cancel just closes
       * the dialog. After deleting, an empty table shows the tutorial and the list is rebuilt from
       * the database.
       */
      private void deleteIngredients(final Ingredients ingred)
    {
    	// tips to user
    	String message = getString(R.string.delete_ingredients_info)+ingred.name;
    	
    	// ask user to delete...
        AlertDialog.Builder dlgBld = new AlertDialog.Builder(getActivity());
        dlgBld.setTitle(R.string.app_name);
        dlgBld.setMessage(message);
        dlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// delete this ingredients
		    	DataHelper db = new DataHelper(getActivity());
		        RuntimeExceptionDao<Ingredients, Integer> ingredDB = db.getIngredientsDao();
		        
		        ingredDB.delete(ingred);
		        
				// if no ingredients now, then show tutorial
				if (ingredDB.countOf() == 0)
				{
					getView().findViewById(R.id.llTutorial).setVisibility(View.VISIBLE);
				}
				
				// refresh list
				createListView();
			}
		});
        dlgBld.setNegativeButton(android.R.string.cancel, null);
        dlgBld.show();
    }
}
