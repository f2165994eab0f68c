/*
 * Common base for table storage classes: each supplies create, upgrade and wipe hooks, and the
 * Context constructor initializes the shared StorageManager and records that it did.
 */
package com.jalvotec.researcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseStorage {

	protected boolean hasDatabaseManagerInitalized = false;
	
	protected BaseStorage() {
	}

	protected BaseStorage(Context context) {
		StorageManager.initializeInstance(context);
		hasDatabaseManagerInitalized = true;
	}
	
	public abstract void clean();
	public abstract void onCreate(SQLiteDatabase db);
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	
}
