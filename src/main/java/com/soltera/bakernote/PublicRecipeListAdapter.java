/*
 * Turns PublicRecipeFragment.PublicRecipe entries into rows with a thumbnail, title, user name and
 * watch/favorite counts. It holds the caller's list object rather than a copy, so the caller's
 * changes appear after notifyDataSetChanged, and removeItem changes the caller's list too. Rows
 * are recycled, and ViewTag caches each row's child views so binding needs no lookups.
 */
package com.soltera.bakernote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PublicRecipeListAdapter extends BaseAdapter {
	public static final String TAG = "PublicRecipeListAdapter";

	List<PublicRecipeFragment.PublicRecipe> recipeList;
	LayoutInflater inflater;
	RecipeListAdapter.ButtonClickListener btnClickListener;
	Context context;
	/**
	 * When false, each newly inflated row hides its watch/favorite block; a recycled row keeps the
	 * visibility it got when it was inflated.
	 */
	boolean isShowWatchFavorite;
	
	public PublicRecipeListAdapter(Context ctx, RecipeListAdapter.ButtonClickListener listener,
							 List<PublicRecipeFragment.PublicRecipe> list, boolean isShowWatchFavorite){
		context = ctx;
		btnClickListener = listener;
		recipeList = list;
		inflater = LayoutInflater.from(ctx);		
		this.isShowWatchFavorite = isShowWatchFavorite;
	}
	public void removeItem(int position){
		recipeList.remove(position);
	}
	@Override
	public int getCount() {
		return recipeList.size();
	}

	@Override
	public Object getItem(int location) {
		return recipeList.get(location);
	}

	@Override
	public long getItemId(int location) {		
		// The position is also the id, so ids change whenever the list changes.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag tag;
		// Only a new row is inflated and tagged; a recycled convertView reuses its stored ViewTag.
		if (convertView == null) {		
			convertView = inflater.inflate(R.layout.public_recipe_item, null);
			tag = new ViewTag((ImageView)convertView.findViewById(R.id.ivPhoto), 
							  (TextView)convertView.findViewById(R.id.tvTitle), 
					          (TextView)convertView.findViewById(R.id.tvUserName),				
					          (TextView)convertView.findViewById(R.id.tvWatch),
					          (TextView)convertView.findViewById(R.id.tvFavorite));
			convertView.setTag(tag);		
			
			if(!isShowWatchFavorite)
				convertView.findViewById(R.id.llWatchFavorite).setVisibility(View.GONE);
		}else{
			tag = (ViewTag) convertView.getTag();		
		}		
		
		final PublicRecipeFragment.PublicRecipe recipe = recipeList.get(position);
			
		// Both thumbnail names come from pubId: a local name and a server path under public/ with
		// Global.THUMB_PREFIX. R.drawable.logo is passed as the default image.
		final String localSaveName = "public-thumb-"+recipe.pubId;
		final String serverSaveName = Global.THUMB_PREFIX+recipe.pubId;
		
		DownloadManager.fetchDrawableOnThread("public/"+serverSaveName, 
											   localSaveName, 
											   tag.ivPhoto, 
											   R.drawable.logo, 
											   true, false, context);
		
		// Each field is set on every bind, so a recycled row never keeps the previous recipe's
		// text.
		tag.tvTitle.setText(recipe.recipeName);
		tag.tvUserName.setText(recipe.userName);
		tag.tvWatch.setText(String.valueOf(recipe.watch));
		tag.tvFavorite.setText(String.valueOf(recipe.favorite));
			
		return convertView;
	}

	class ViewTag {		
		ImageView ivPhoto;
		TextView tvTitle, tvUserName, tvWatch, tvFavorite;		

		public ViewTag(ImageView ivPhoto, TextView tvTitle, TextView tvUserName, TextView tvWatch, TextView tvFavorite) {			
			this.ivPhoto = ivPhoto;
			this.tvTitle = tvTitle;
			this.tvUserName = tvUserName;
			this.tvWatch = tvWatch;
			this.tvFavorite = tvFavorite;
		}
	}

}
