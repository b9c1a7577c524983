package com.calrenix.myfami.util;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's database helper, which keeps its single instance here.
 */
public abstract class DBHelper extends SQLiteOpenHelper {

	protected static DBHelper instance;

	public DBHelper(Context context, String dbName, int version) {
		super(context, dbName, null, version);
	}
}
