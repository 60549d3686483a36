/*
 * Stores one CityItem in the private weather.db, in a cities table keyed by cityId.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model.CityItem;

/**
 * 把选中的城市存入应用的数据库
 */
public class CityAddHelper {

	public static final String DATABASE = "weather.db";
	public static final String TABLE = "cities";

	/**
	 * 存入城市; 同一城市再次加入时替换原有的行
	 */
	public static void addCity(Context context, CityItem city) {
		SQLiteDatabase db = context.openOrCreateDatabase(DATABASE,
				Context.MODE_PRIVATE, null);
		try {
			// Runs on every call so that the first add works on a new database; IF NOT EXISTS
			// turns later calls into no-ops.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
					+ " (cityId TEXT PRIMARY KEY, cityName TEXT, state TEXT,"
					+ " country TEXT, timeZone TEXT, localizedName TEXT)");
			ContentValues values = new ContentValues();
			values.put("cityId", city.getCityId());
			values.put("cityName", city.getCityName());
			values.put("state", city.getState());
			values.put("country", city.getCountry());
			values.put("timeZone", city.getTimeZone());
			values.put("localizedName", city.getLocalizedName());
			// replace is INSERT OR REPLACE: the cityId key makes a second add of Paris leave one
			// row that holds the new values.
			db.replace(TABLE, null, values);
		} finally {
			// Closed in finally, so a failing statement still releases the database.
			db.close();
		}
	}
}
