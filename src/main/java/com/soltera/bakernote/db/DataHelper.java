/*
 * Opens the app's SQLite database through ORMLite, creating the ingredient and recipe tables on
 * first use and migrating older schemas in onUpgrade. Migration steps run in ascending order and
 * build on each other. The two DAOs are fetched lazily, cached in fields and dropped on close.
 */
package com.soltera.bakernote.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soltera.bakernote.Global;

import java.sql.SQLException;

public class DataHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this number makes the framework call onUpgrade with the stored version, so each new
	 * migration step must test oldVersion against a value no higher than this one.
	 */
	private static final int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "bakernote.db";

	private RuntimeExceptionDao<Ingredients, Integer> ingredientsDao = null;
	private RuntimeExceptionDao<Recipe, Integer> recipeDao = null;

	/**
	 * Kept so the upgrade path can reach SharedPreferences.
	 */
	Context context = null;
	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// A failure to create either table aborts opening the database by rethrowing unchecked,
		// since onCreate does not declare SQLException.
		try {
			TableUtils.createTable(connectionSource, Ingredients.class);
			TableUtils.createTable(connectionSource, Recipe.class);
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.e(DataHelper.class.getName(), "onUpgrade>>" + oldVersion + "/"
				+ newVersion);
		// The steps are separate ifs, not else-if, so an old database runs every later step too:
		// from version 7 all four blocks run, from version 9 only the last two.
		if (oldVersion < 8) {
			RuntimeExceptionDao<Recipe, Integer> dao = getRecipeDao();
			dao.executeRaw("ALTER TABLE '" + Recipe.class.getSimpleName()
					+ "' ADD COLUMN '" + Recipe.PROCESS + "' TEXT");
		}
		if (oldVersion < 9) {
			RuntimeExceptionDao<Recipe, Integer> dao = getRecipeDao();
			dao.executeRaw("ALTER TABLE '" + Recipe.class.getSimpleName()
					+ "' ADD COLUMN '" + Recipe.HAS_SHARED + "' BOOLEAN");
		}
		// This step changes no schema; it only clears the tutorial-update flag in preferences.
		if (oldVersion < 10) {
			SharedPreferences pref = context.getSharedPreferences(Global.SP_NAME,
					Context.MODE_PRIVATE);
			pref.edit()
					.putBoolean(Global.PREF_UPDATE_TUTORIAL, false)
					.commit();
		}
		if(oldVersion < 13) {
			// 版本13，食材增加一个过期时间字段。
			// 在新增字段之前，先检查一下这个字段是否存在，存在的话就不必执行这
			// 个alter语句，不然添加字段会抛出异常
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(
						"SELECT * FROM " + Ingredients.class.getSimpleName()
								+ " LIMIT 1", null);
				// getColumnIndex returns -1 when the column is absent, and the query only needs
				// the column header, so it works on an empty table as well.
				if (cursor.getColumnIndex(Ingredients.EXP_DATE) == -1) {
					// 表中没有exp_date字段，则添加
					RuntimeExceptionDao<Ingredients, Integer> dao = getIngredientsDao();
					dao.executeRaw("ALTER TABLE '"
							+ Ingredients.class.getSimpleName()
							+ "' ADD COLUMN '" + Ingredients.EXP_DATE
							+ "' TEXT");
					Log.e("DataHelper", "add exp_date column to table");
				} else {
					Log.e("DataHelper", "exp_date column exists");
				}
			} catch (Exception e) {
			} finally {
				// The cursor is closed on every path, including when the query or the ALTER
				// throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	public RuntimeExceptionDao<Ingredients, Integer> getIngredientsDao() {
		// Created on first request and reused afterwards; onUpgrade also goes through these
		// getters.
		if (ingredientsDao == null) {
			ingredientsDao = getRuntimeExceptionDao(Ingredients.class);
		}
		return ingredientsDao;
	}
	public RuntimeExceptionDao<Recipe, Integer> getRecipeDao() {
		if (recipeDao == null) {
			recipeDao = getRuntimeExceptionDao(Recipe.class);
		}
		return recipeDao;
	}
	@Override
	public void close() {
		super.close();
		// Dropping the cached DAOs makes the next get...Dao call fetch a new one from the helper.
		ingredientsDao = null;
		recipeDao = null;
	}
	
}
