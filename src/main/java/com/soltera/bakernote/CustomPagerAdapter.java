/*
 * Supplies the main screen's four pager pages: cookbook, ingredient stock, public recipes and
 * settings. Each page has a title looked up from string resources.
 */
package com.soltera.bakernote;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = CustomPagerAdapter.class.getSimpleName();
	
	String[] titles = null;
	/**
	 * The fragments are created once per adapter, and `getItem` returns the same instances. This
	 * array must keep the same order and length as `titles`, because `getCount` uses the title
	 * count.
	 */
	Fragment[] fragments = new Fragment[]{new CookBookFragment(), new IngredientsFragment(), 
			new PublicRecipeFragment(), new SettingsFragment()};
	
	public CustomPagerAdapter(FragmentManager fm, Context ctx) {
		super(fm);
		titles = new String[]{ctx.getString(R.string.recipe), 
				ctx.getString(R.string.ingredients_stock), ctx.getString(R.string.public_recipe),
				ctx.getString(R.string.settings)};
	}
	
	@Override
	public Fragment getItem(int i) {
		return fragments[i];
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {		 
		return titles[position];
	}

}
