/*
 * Edits one recipe, either a new one or one loaded by id, and manages its cover photo. onCreate
 * loads the recipe into the static `recipe` field and parses its JSON arrays. A two-page pager
 * holds the main and process fragments. Photos come from the camera or the gallery;
 * onActivityResult and adjustPhoto reduce them to about cover size and keep the working copy in
 * tmp.jpg. rotatePhoto turns the shown copy in quarter turns. done() writes the cover and
 * thumbnail under a timestamp name, deletes the old pair and tmp.jpg, and then creates or updates
 * the database row.
 */
package com.soltera.bakernote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.soltera.bakernote.db.DataHelper;
import com.soltera.bakernote.db.Recipe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingRecipeActivity extends FragmentActivity {

	private static final String TAG = SettingRecipeActivity.class
			.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * the camera and the gallery apart.
	 */
	private static final int RESULT_GALLERY = 1;
	private static final int RESULT_CAMERA = 2;

	public static final String EXTRA_RECIPE_ID = "EXTRA_RECIPE_ID";

	/**
	 * Static, so it is one instance per process rather than per activity; onCreate replaces it
	 * every time and done() saves it.
	 */
	static Recipe recipe;

	CustomPagerAdapter pagerAdapter;
	ViewPager viewPager;
	/**
	 * Path of the file being picked: the camera output file in the public Pictures folder, or a
	 * temporary gallery copy in APP_DIR.
	 */
	String pickedPhotoPath;
	/**
	 * True once adjustPhoto has written the working photo to APP_DIR/tmp.jpg; cancel and
	 * onRestoreInstanceState depend on it.
	 */
	boolean hasTmpPhoto;
	ImageView ivPhoto;

	/**
	 * currBitmap is what is shown and what done() saves; originBitmap is the unrotated source that
	 * every rotation is rebuilt from.
	 */
	Bitmap currBitmap = null;
	Bitmap originBitmap = null;
	/**
	 * Clockwise rotation of currBitmap relative to originBitmap, always 0, 90, 180 or 270.
	 */
	int currRotate = 0;
	/**
	 * Photo name the recipe had when it was opened, so done() can delete that cover and thumbnail
	 * after writing new ones.
	 */
	String originPhotoName;
	/**
	 * Set by picking or rotating a photo; done() writes new photo files only when this is true.
	 */
	boolean photoHasChanged;
	/**
	 * Height of rlPhoto before it was collapsed, saved by the toggle button so it can be restored.
	 */
	int originPhotoHeight = 0;
	boolean isShowPhoto = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_recipe);

		// Must follow setContentView, because it looks up rlPhoto in the inflated layout.
		changeColorStyle();

		findViewById(R.id.btnRotPhoto).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							// Does nothing until currBitmap is set, for example while the default
							// background image is shown.
							rotatePhoto();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

		findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingRecipeActivity.this);
				builder.setTitle(R.string.app_name);
				builder.setItems(R.array.select_photo_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Item order follows the select_photo_list array: index 0 is the
								// camera and index 1 is the gallery.
								if (which == 0)
									photoFromCamera();
								else if (which == 1)
									photoFromGallery();
							}
						});
				builder.show();
			}
		});

		findViewById(R.id.btnTogglePhoto).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Collapsing the panel shrinks it to the toggle button's height plus 48
						// pixels and hides the photo and both photo buttons; expanding restores
						// the measured height.
						if (isShowPhoto) {
							isShowPhoto = false;
							ivPhoto.setVisibility(View.INVISIBLE);

							RelativeLayout rlPhoto = (RelativeLayout) findViewById(R.id.rlPhoto);
							// Measured before the resize, so the next tap restores the full size
							// rather than the collapsed size.
							originPhotoHeight = rlPhoto.getMeasuredHeight();
							rlPhoto.getLayoutParams().height = v.getHeight()
									+ 48;
							rlPhoto.requestLayout();

							ImageButton btn = (ImageButton) v;
							btn.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_arrow_drop_down_white_36dp));

							findViewById(R.id.btnRotPhoto).setVisibility(
									View.INVISIBLE);
							findViewById(R.id.btnPhoto).setVisibility(
									View.INVISIBLE);
						} else {
							isShowPhoto = true;
							ivPhoto.setVisibility(View.VISIBLE);

							RelativeLayout rlPhoto = (RelativeLayout) findViewById(R.id.rlPhoto);
							rlPhoto.getLayoutParams().height = originPhotoHeight;
							rlPhoto.requestLayout();

							ImageButton btn = (ImageButton) v;
							btn.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_arrow_drop_up_white_36dp));

							findViewById(R.id.btnRotPhoto).setVisibility(
									View.VISIBLE);
							findViewById(R.id.btnPhoto).setVisibility(
									View.VISIBLE);
						}
					}
				});

		// photo
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);

		// No extra means a new recipe; an id means an existing row is edited.
		String recipeId = getIntent().getStringExtra(EXTRA_RECIPE_ID);
		if (recipeId != null) {
			DataHelper db = new DataHelper(this);
			List<Recipe> list = db.getRecipeDao().queryForEq("id",
					recipeId);
			// The id must match a stored row; an empty result list makes get(0) throw.
			recipe = list.get(0);

			// A parse failure only shows a toast, so arrFormula or arrProc may remain unset. A
			// null procJSONStr becomes an empty array.
			try {
				recipe.arrFormula = new JSONArray(recipe.formulaJSONStr);
				if (recipe.procJSONStr != null) {
					recipe.arrProc = new JSONArray(recipe.procJSONStr);
				} else {
					recipe.arrProc = new JSONArray();
				}
			} catch (JSONException e) {
				Toast.makeText(this, R.string.json_parse_fail,
						Toast.LENGTH_SHORT).show();
			}

			// Covers are stored as APP_DIR/COVER_PREFIX + photoName + ".jpg". The matching
			// thumbnails in done() use THUMB_PREFIX.
			File coverFile = new File(Global.APP_DIR, Global.COVER_PREFIX
					+ recipe.photoName + ".jpg");
			try (FileInputStream fis = new FileInputStream(coverFile)) {
				Bitmap coverBm = BitmapFactory.decodeStream(fis);
				ivPhoto.setImageBitmap(coverBm);
				currBitmap = coverBm;
				originBitmap = coverBm;
				// originPhotoName is set only when the cover file opens. Otherwise done() has no
				// old files to delete.
				originPhotoName = recipe.photoName;

			} catch (IOException e) {
				// photo not set. use default photo
				Bitmap coverBm = BitmapFactory.decodeResource(getResources(),
						R.drawable.photo_bg);
				ivPhoto.setImageBitmap(coverBm);

			} catch (OutOfMemoryError e) {
				// When memory runs out, the 240 variant of the default image is used instead.
				// currBitmap stays null, so rotation is disabled.
				Bitmap coverBm = BitmapFactory.decodeResource(getResources(),
						R.drawable.photo_bg_240);
				ivPhoto.setImageBitmap(coverBm);
			}

			setTitle(R.string.edit_recipe);
		} else {
			setTitle(R.string.new_recipe);
			// A fresh Recipe has an id that is not above zero, so done() will create a row instead
			// of updating one.
			recipe = new Recipe();
		}

		// The adapter builds both fragments at once; the activity is passed only to look up the
		// page titles.
		pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), this);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		SharedPreferences pref = getSharedPreferences(Global.SP_NAME,
				MODE_PRIVATE);
		PagerTitleStrip pts = (PagerTitleStrip) viewPager
				.findViewById(R.id.pager_title_strip);
		// The same color-style index as changeColorStyle, defaulting to 0, so the title strip
		// matches the action bar.
		int colorStyleIdx = pref.getInt(Global.PREF_COLOR_STYLE, 0);
		pts.setBackgroundResource(Global.ArrColorStyle[colorStyleIdx]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting_cookbook_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.action_ok:
			try {
				// A FileNotFoundException from writing the cover or thumbnail keeps the activity
				// open and shows a toast.
				done();
			} catch (FileNotFoundException e) {

				Toast.makeText(this, R.string.save_recipe_failed,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.action_close:
			cancel();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {

		// The result Intent is not read for the camera, because the photo was already written to
		// pickedPhotoPath through EXTRA_OUTPUT.
		if (requestCode == RESULT_CAMERA) {
			if (responseCode == RESULT_OK) {
				// false keeps the camera file in the Pictures folder; only the working copy
				// tmp.jpg is added.
				adjustPhoto(false);
			}
		} else if (requestCode == RESULT_GALLERY) {
			if (responseCode == RESULT_OK) {

				// A gallery result must carry a content Uri in getData(); without one, nothing can
				// be copied.
				if (intent == null) {
					Toast.makeText(this, R.string.pick_photo_error,
							Toast.LENGTH_SHORT).show();
				} else {
					File tmpFile = null;
					try {
						// The picked content is copied into a local file first, so BitmapFactory
						// can decode it by path more than once.
						tmpFile = File.createTempFile("Tmp", ".jpg",
								Global.APP_DIR);
					} catch (IOException e) {
						Toast.makeText(this, R.string.pick_photo_error,
								Toast.LENGTH_SHORT).show();
						return;
					}

					pickedPhotoPath = tmpFile.getAbsolutePath();

					try {
						InputStream inputStream = getContentResolver()
								.openInputStream(intent.getData());
						FileOutputStream fileOutputStream = new FileOutputStream(
								pickedPhotoPath);
						// 复制文件
						Global.CopyFile(inputStream, fileOutputStream);

						// determine if need to rotate
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						bmOptions.inJustDecodeBounds = true;
						// A bounds-only decode reads the width and height without allocating
						// pixels.
						BitmapFactory.decodeFile(pickedPhotoPath, bmOptions);
						int photoW = bmOptions.outWidth;
						int photoH = bmOptions.outHeight;
						// Portrait images are turned 90 degrees clockwise and written back over
						// the same file, so adjustPhoto always sees a landscape image.
						if (photoH > photoW) {
							// rotate
							bmOptions.inJustDecodeBounds = false;
							bmOptions.inPurgeable = true;
							// No larger than the 720x480 cover needs once turned.
							bmOptions.inSampleSize = Math.min(photoW / 480, photoH / 720);
							// Example: for 3000x4000, min(3000/480, 4000/720) = min(6, 5) = 5. The
							// decoder rounds the sample size down to a power of two, which is 4,
							// giving 750x1000, which turns to 1000x750. A result of 0 for small
							// images acts as 1.
							Bitmap bm = BitmapFactory.decodeFile(pickedPhotoPath, bmOptions);
							if (bm == null)
								throw new FileNotFoundException("cannot decode " + pickedPhotoPath);
							Matrix m = new Matrix();
							m.postRotate(90);
							Bitmap rotBm = Bitmap.createBitmap(bm, 0, 0,
									bm.getWidth(), bm.getHeight(), m, true);
							// The JPEG is re-encoded at quality 80 in place of the copied
							// original.
							rotBm.compress(Bitmap.CompressFormat.JPEG,
									80,
									new FileOutputStream(pickedPhotoPath));
							bm.recycle();
							rotBm.recycle();
						}

						// true deletes this temporary copy once tmp.jpg holds the reduced photo.
						adjustPhoto(true);

					} catch (FileNotFoundException | OutOfMemoryError e) {
						Toast.makeText(this, R.string.pick_photo_error,
								Toast.LENGTH_SHORT).show();

						// The temporary copy is removed when the decode or the rotation fails.
						tmpFile.delete();

					} catch (IOException e) {
						Toast.makeText(this, R.string.pick_photo_error,
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pickedPhotoPath must survive recreation, because onActivityResult for the camera reads
		// it after the activity may have been rebuilt.
		outState.putString("picked_photo_path", pickedPhotoPath);
		outState.putString("origin_photo_name", originPhotoName);
		// The key name "curr_photo_name" stores the hasTmpPhoto boolean; onRestoreInstanceState
		// reads the same key.
		outState.putBoolean("curr_photo_name", hasTmpPhoto);
		outState.putBoolean("photo_has_changed", photoHasChanged);
		
		Log.e(TAG, "onSaveInstanceState():" + hasTmpPhoto);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		pickedPhotoPath = savedInstanceState.getString("picked_photo_path");
		hasTmpPhoto = savedInstanceState.getBoolean("curr_photo_name");
		originPhotoName = savedInstanceState.getString("origin_photo_name");
		photoHasChanged = savedInstanceState.getBoolean("photo_has_changed");
		// Runs after onCreate, so a pending tmp.jpg replaces the stored cover that onCreate
		// showed. Both bitmaps point at it and the rotation starts again from 0.
		if (hasTmpPhoto) {
			try {
				File coverFile = new File(Global.APP_DIR, "tmp.jpg");
				Bitmap coverBm = BitmapFactory
						.decodeStream(new FileInputStream(coverFile));
				ivPhoto.setImageBitmap(coverBm);
				currBitmap = coverBm;
				originBitmap = coverBm;

			} catch (FileNotFoundException e) {
				// photo not set. use default photo
				Bitmap coverBm = BitmapFactory.decodeResource(getResources(),
						R.drawable.photo_bg);
				ivPhoto.setImageBitmap(coverBm);

			} catch (OutOfMemoryError e) {
				Bitmap coverBm = BitmapFactory.decodeResource(getResources(),
						R.drawable.photo_bg);
				ivPhoto.setImageBitmap(coverBm);
			}
		}
		
		Log.e(TAG, "onRestoreInstanceState():" + hasTmpPhoto);
	}

	/**
	 * Decodes pickedPhotoPath at a reduced size, shows it, makes it the new unrotated origin, and
	 * saves it as tmp.jpg.
	 */
	private void adjustPhoto(boolean delTmp) {
		// Target size of the cover photo
		int targetW = 720;
		int targetH = 480;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pickedPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		// Example: for 4000x3000, min(4000/720, 3000/480) = min(5, 6) = 5, which rounds down to a
		// sample size of 4, giving 1000x750. Images smaller than 720x480 give 0 and decode at full
		// size.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap coverBm;
		try {
			// The fields are updated before the null check below, so they change even when the
			// decode returns null.
			coverBm = BitmapFactory.decodeFile(pickedPhotoPath, bmOptions);
			ivPhoto.setImageBitmap(coverBm);
			this.currBitmap = coverBm;
			this.originBitmap = coverBm;
			this.currRotate = 0;
			photoHasChanged = true;
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, R.string.pick_photo_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (coverBm == null) {
			Toast.makeText(this, R.string.pick_photo_error, Toast.LENGTH_SHORT)
					.show();
		} else {

			// Deletes the source only after a successful decode, so a failed decode leaves it in
			// place.
			if (delTmp) {
				File tmpFile = new File(pickedPhotoPath);
				tmpFile.delete();
			}

			try {
				// The fixed name tmp.jpg holds the single pending photo; a new pick overwrites it.
				File coverFile = new File(Global.APP_DIR, "tmp.jpg");
				currBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
						new FileOutputStream(coverFile));
				hasTmpPhoto = true;
			} catch (FileNotFoundException | OutOfMemoryError e) {
				Toast.makeText(this, R.string.pick_photo_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void rotatePhoto() throws IOException {

		// Each press adds 90 degrees. Results are always rebuilt from originBitmap, and 360 wraps
		// back to 0.
		if (currBitmap != null) {
			photoHasChanged = true;

			currRotate += 90;
			if (currRotate == 360)
				currRotate = 0;

			if (currRotate == 90 || currRotate == 270) {

				// Each quarter turn is built from originBitmap, not currBitmap, so repeated turns
				// never pile up crop or resampling loss. For a 720x480 original, aspect is 1.5,
				// so it is scaled to 1080x720 and turned to 720x1080.
				float aspect = (float)originBitmap.getWidth() / originBitmap.getHeight();
				int sh = originBitmap.getWidth();
				int sw = (int) (sh * aspect);

				Bitmap scaledCoverBm = Bitmap.createScaledBitmap(originBitmap,
						sw, sh, true);

				Matrix m = new Matrix();
				m.postRotate(currRotate);
				Bitmap rotBm = Bitmap.createBitmap(scaledCoverBm, 0, 0,
						scaledCoverBm.getWidth(), scaledCoverBm.getHeight(), m, true);

				int width = originBitmap.getWidth();
				int height = (int)(width / aspect);
				// Continuing the example, the crop size is width 720 and height 720/1.5 = 480. The
				// offsets are offX = (720-720)/2 = 0 and offY = (1080-480)/2 = 300, so the middle
				// 720x480 band is kept at the original size.
				int offX = Math.max(0, (rotBm.getWidth() - width) / 2);
				int offY = Math.max(0, (rotBm.getHeight() - height) / 2);
				
				Bitmap clipBm = Bitmap.createBitmap(rotBm, offX,
						offY, width, height);
				ivPhoto.setImageBitmap(clipBm);
				currBitmap = clipBm;

			} else if (currRotate == 180) {
				// A half turn keeps the width and height, so no scaling or cropping is needed.
				Matrix m = new Matrix();
				m.postRotate(180);
				Bitmap rotBm = Bitmap.createBitmap(originBitmap, 0, 0,
						originBitmap.getWidth(), originBitmap.getHeight(), m,
						true);
				ivPhoto.setImageBitmap(rotBm);
				currBitmap = rotBm;
			} else if (currRotate == 0) {
				// A full turn goes back to the saved original instead of rotating again.
				ivPhoto.setImageBitmap(originBitmap);
				currBitmap = originBitmap;
			}

		}
	}

	private void photoFromCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tmpFile = null;
		try {
			// Camera output goes to a uniquely named file in the shared Pictures folder, and that
			// file's path is kept for onActivityResult.
			tmpFile = File
					.createTempFile(
							"BakeNote",
							".jpg",
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			if (tmpFile == null)
				return;

		} catch (IOException e) {
			Toast.makeText(this, R.string.pick_photo_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		pickedPhotoPath = tmpFile.getAbsolutePath();

		// A file Uri is used so the camera app writes the full-size image straight to this file.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		// Without an app that can take a picture, only a toast is shown and the empty temp file
		// stays.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(cameraIntent, RESULT_CAMERA);
		} else {
			Toast.makeText(this, R.string.pick_photo_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void photoFromGallery() {
		// Any app that returns image content can answer; its Uri comes back in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, RESULT_GALLERY);
	}

	@SuppressLint("NewApi")
	protected void changeColorStyle() {
		SharedPreferences pref = getSharedPreferences(Global.SP_NAME,
				MODE_PRIVATE);
		// Index into the Global color arrays, defaulting to 0; an index past the arrays' length
		// would throw.
		int idx = pref.getInt(Global.PREF_COLOR_STYLE, 0);

		// The status bar color can only be set on Lollipop and later. Older versions get only the
		// action bar and photo panel colors.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(this.getResources().getColor(
					Global.ArrColorStatusStyle[idx]));
		}

		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources()
						.getColor(Global.ArrColorStyle[idx])));

		findViewById(R.id.rlPhoto).setBackground(
				new ColorDrawable(getResources()
						.getColor(Global.ArrColorStyle[idx])));
	}

	private void cancel() {

		// Discards a pending pick; the recipe's stored cover files are left as they were.
		if (hasTmpPhoto) {
			File delFile = new File(Global.APP_DIR, "tmp.jpg");
			delFile.delete();
		}

		finish();
	}

	private void done() throws FileNotFoundException {

		// save the data
		EditText etName = (EditText) findViewById(R.id.etRecipeName);
		// An empty name stops the save and keeps the activity open; the field is only checked
		// here.
		if (etName.getText() == null || etName.getText().toString().length() == 0) {
			Toast.makeText(this, R.string.input_recipe_name_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (photoHasChanged) {
			// save to file storage
			String photoName = String.valueOf(System.currentTimeMillis());
			// The current time in milliseconds gives each save a new name, so the old files named
			// by originPhotoName can be deleted safely afterwards.
			File coverFile = new File(Global.APP_DIR, Global.COVER_PREFIX + photoName
					+ ".jpg");
			currBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
					new FileOutputStream(coverFile));

			// resize to 240
			int photoW = currBitmap.getWidth();
			int photoH = currBitmap.getHeight();
			// Example: for a 720x480 cover, min(3, 2) = 2, so the thumbnail is about 360x240.
			int scaleFactor = Math.min(photoW / 240, photoH / 240);

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;
			File thumbFile = new File(Global.APP_DIR, Global.THUMB_PREFIX + photoName
					+ ".jpg");

			// The thumbnail is decoded from the cover file just written, so the cover must be
			// saved first.
			Bitmap thumbBm = BitmapFactory.decodeFile(
					coverFile.getAbsolutePath(), bmOptions);

			thumbBm.compress(Bitmap.CompressFormat.JPEG, 80,
					new FileOutputStream(thumbFile));

			// delete the origin pic
			if (originPhotoName != null) {
				// The old cover and thumbnail are deleted only after both new files are written.
				File oldCover = new File(Global.APP_DIR, Global.COVER_PREFIX
						+ originPhotoName + ".jpg");
				oldCover.delete();
				File oldThumb = new File(Global.APP_DIR, Global.THUMB_PREFIX
						+ originPhotoName + ".jpg");
				oldThumb.delete();
			}

			// delete the tmp photo
			File tmpPhoto = new File(Global.APP_DIR, "tmp.jpg");
			// tmp.jpg is now stored under the cover name, so the working copy is removed.
			tmpPhoto.delete();

			recipe.photoName = photoName;

		}

		// The parsed arrays are turned back into the string columns that get stored; both must be
		// set by this point.
		recipe.formulaJSONStr = recipe.arrFormula.toString();
		recipe.procJSONStr = recipe.arrProc.toString();
		recipe.date = Global.GetDateText();

		DataHelper db = new DataHelper(this);
		RuntimeExceptionDao<Recipe, Integer> recipeDB = db.getRecipeDao();
		// A positive id means the row was loaded in onCreate; otherwise create inserts a new row.
		if (recipe.id > 0) {
			// update
			recipeDB.update(recipe);
		} else {
			// new
			recipeDB.create(recipe);
		}
		db.close();

		finish();

	}

	/**
	 * Pages for the main fields (position 0) and the process steps (position 1).
	 */
	public class CustomPagerAdapter extends FragmentStatePagerAdapter {

		String[] titles = null;
		Fragment[] fragments = null;

		public CustomPagerAdapter(FragmentManager fm, Context ctx) {
			super(fm);

			// Both fragments are created once and reused, so getItem returns the same instance
			// every time it asks for a position.
			fragments = new Fragment[2];
			fragments[0] = new SettingRecipeMainFragment();
			fragments[1] = new SettingRecipeProcessFragment();

			titles = new String[2];
			titles[0] = ctx.getString(R.string.setting_recipe_main);
			titles[1] = ctx.getString(R.string.setting_recipe_process);
		}

		@Override
		public Fragment getItem(int position) {
			// Valid only for positions 0 and 1, which matches getCount.
			return fragments[position];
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
}
