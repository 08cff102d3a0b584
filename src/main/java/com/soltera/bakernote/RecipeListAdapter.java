/*
 * Binds a list of Recipe rows to a ListView, where each row shows a rounded photo, the name,
 * calories, cost and a share icon. The list is held by reference, so a caller that changes the
 * Recipe objects must call notifyDataSetChanged to redraw. Row views are reused through a ViewTag
 * kept in each view's tag. A tap on the share icon of an unshared recipe is passed to the
 * ButtonClickListener with the row position.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.bakernote.db.Recipe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class RecipeListAdapter extends BaseAdapter 
{
	private static final String TAG = RecipeListAdapter.class.getSimpleName();
	
	LayoutInflater inflater;
	Context context;
	/**
	 * Held by reference, not copied; getCount, getItem, getItemId and getView all read this same
	 * list.
	 */
	List<Recipe> recipeList;
	
	ButtonClickListener btnClickListener;
	
	public RecipeListAdapter(Context ctx, ButtonClickListener listener, List<Recipe> list)
	{
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		recipeList = list;
		btnClickListener = listener;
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
		// The row id is the recipe's database id, so the id ListView hands to item listeners is
		// that id rather than the position.
		return recipeList.get(location).id;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewTag viewTag;
		// A null convertView means no recycled row is available; otherwise the ViewTag stored on
		// first inflation spares the five findViewById lookups.
		if(convertView == null)
		{
			// inflate the layout
	        convertView = inflater.inflate(R.layout.recipe_item, null);
	         		
			viewTag = new ViewTag((ImageView)convertView.findViewById(R.id.ivPhoto),
					(TextView)convertView.findViewById(R.id.tvTitle),
		        	(TextView)convertView.findViewById(R.id.tvCalories),
		        	(TextView)convertView.findViewById(R.id.tvCost),
		        	(ImageView)convertView.findViewById(R.id.ivShare));
			convertView.setTag(viewTag);
		}
		else
		{
			viewTag = (ViewTag)convertView.getTag();
		}
        		
		Recipe recipe = recipeList.get(position);
		// With no photo name the bundled background image is used; every branch ends in a bitmap
		// passed through Global.CreateRoundedShape.
		if(recipe.photoName == null) // if there is no photo of recipe.
		{
			Bitmap coverBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_bg_240);
			Bitmap circleBm = Global.CreateRoundedShape(coverBm); // to round shape.
			viewTag.ivPhoto.setImageBitmap(circleBm);
		}
		else
		{
			// The thumbnail is read from Global.APP_DIR as THUMB_PREFIX + photoName + ".jpg"; a
			// missing or unreadable file (IOException) or a decode too large for memory
			// (OutOfMemoryError) falls back to the same default image.
			File thumbFile = new File(Global.APP_DIR, Global.THUMB_PREFIX + recipe.photoName + ".jpg");
        	try (FileInputStream fis = new FileInputStream(thumbFile))
        	{
        		Bitmap circleBm = Global.CreateRoundedShape(BitmapFactory.decodeStream(fis));
        		viewTag.ivPhoto.setImageBitmap(circleBm);
        	} 
        	catch (IOException e) 
        	{
        		Bitmap circleBm = Global.CreateRoundedShape(BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_bg_240));
    			viewTag.ivPhoto.setImageBitmap(circleBm);
			}
        	catch (OutOfMemoryError e)
        	{
        		Bitmap circleBm = Global.CreateRoundedShape(BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_bg_240));
    			viewTag.ivPhoto.setImageBitmap(circleBm);
        	}
		}
        viewTag.tvTitle.setText(recipe.name);
        
        // Both numbers go through Global.FormatDouble; calories get a fixed " Kcal" suffix, cost
        // gets the localized dollar string.
        String caloStr = Global.FormatDouble(recipe.calories) + " Kcal";
        viewTag.tvCalories.setText(caloStr);
        
        String costStr = Global.FormatDouble(recipe.cost) + " " + context.getString(R.string.dollar);
        viewTag.tvCost.setText(costStr);
        
        // set the share icon
        if(recipe.hasShared)
        {
        	// Clearing the listener matters because a recycled view may still carry the handler
        	// set while it showed an unshared recipe.
        	viewTag.ivShare.setImageResource(R.drawable.ic_share_green_24dp);
        	viewTag.ivShare.setOnClickListener(null);
        }
        else
        {
        	viewTag.ivShare.setImageResource(R.drawable.ic_share_grey600_24dp);
        	// The position is stored on the icon and read back at click time, so one handler shape
        	// serves every row; it is reset on each bind because views are recycled across
        	// positions.
        	viewTag.ivShare.setTag(position);
        	viewTag.ivShare.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// With a null listener, taps on the icon do nothing.
					if(btnClickListener != null)
					{
						btnClickListener.onClick((Integer)v.getTag());
					}
				}
			});
        }
        	
        return convertView;
	}
	
	/**
	 * Holds a row's child views; created once per inflated view and stored as that view's tag.
	 */
	class ViewTag
	{
		public ViewTag(ImageView ivPhoto, TextView tvTitle, TextView tvCalo,
			TextView tvCost, ImageView ivShare) 
		{
			this.ivPhoto = ivPhoto;
			this.tvTitle = tvTitle;
			this.tvCalories = tvCalo;
			this.tvCost = tvCost;
			this.ivShare = ivShare;
		}
		ImageView ivPhoto;
		TextView tvTitle;
		TextView tvCalories;
		TextView tvCost;
		ImageView ivShare;
	}
	
	/**
	 * Receives the list position of the tapped share icon.
	 */
	public interface ButtonClickListener
	{
		void onClick(int position);
	}
}
