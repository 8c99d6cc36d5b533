/*
 * Stores passenger records (name, id number, phone) in the passengerinfos SQLite table and reads
 * them all back as maps. Callers must call open() before addPassenger or getPassengers, since both
 * use the database handle that open() sets, and should call close() when done. Each returned map
 * also carries a "flag" entry of "0".
 */
package com.galriren.ry.pay.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galriren.ry.pay.beans.PassengerBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PassengerDao {
	private SQLiteDatabase database;
	private final Context context;
	private DatabaseHelper helper;

	public PassengerDao(Context context) {
		this.context = context;
		helper = new DatabaseHelper(context);
	}

	/**
	 * Opens the database for writing, and falls back to a readable handle if that attempt throws.
	 */
	public void open() {
		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			database = helper.getReadableDatabase();
		}
	}

	public void close() {
		if (database != null)
			database.close();
	}

	public long addPassenger(PassengerBean passengerBean) {
		ContentValues values = new ContentValues();
		values.put("name", passengerBean.getName());
		values.put("idno", passengerBean.getIdno());
		values.put("phone", passengerBean.getPhone());
		// Returns the new row id, or -1 if the insert fails.
		return database.insert("passengerinfos", null, values);
	}

	public ArrayList<Map<String,Object>> getPassengers() {
		ArrayList<Map<String,Object>> psinfos = new ArrayList<Map<String,Object>>();
		Cursor cursor = database.query("passengerinfos", new String[] { "_id",
				"name", "idno", "phone" }, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		// On an empty table the cursor is already after the last row, so the loop is skipped and
		// an empty list is returned; indexes 1 to 3 follow the projection order, skipping _id at
		// 0.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("flag", "0");
			map.put("name", cursor.getString(1));
			map.put("idno", cursor.getString(2));
			map.put("phone", cursor.getString(3));
			System.out.println("PassengerBean:" + cursor.getString(2));
			psinfos.add(map);
		}
		cursor.close();
		return psinfos;
	}
}
