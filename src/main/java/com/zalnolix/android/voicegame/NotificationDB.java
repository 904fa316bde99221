package com.zalnolix.android.voicegame;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The schema is built by applying numbered migrations in order. MAX_MIGRATION must be raised with
 * each new case in runMigration.
 */
public class NotificationDB extends SQLiteOpenHelper {
	private static final int M01_INIT = 1;
	private static final int MAX_MIGRATION = M01_INIT;

	private static NotificationDB instance;
	private int currentVersion;

	/** Creates the shared instance; force replaces an existing one */
	public static final void init(Context context, boolean force) {
		// Without force the first instance is kept, and the context of later calls is ignored.
		if (force || instance==null) {
			instance = new NotificationDB(context, MAX_MIGRATION);
		}
	}
	
	public static NotificationDB getInstance() {
		// init must have run before this is called.
		if (instance==null) throw new NullPointerException("instance is null");
		return instance;
	}

	public NotificationDB(Context context, int version) {
		super(context, "notifications", null, version);
		this.currentVersion=version;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("databaseMigration","NotificationDB.onCreate called");
		// on first install, we need to run all the migrations so the correct schemas are added,
		// so just emulate this by calling onUpgrade and migrating from version=0
		onUpgrade(db, 0, currentVersion);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("databaseMigration","NotificationDB.onUpgrade: oldVersion = "+oldVersion+", newVersion = "+newVersion);
		// Applies every step after oldVersion up to newVersion, so 0 to 1 runs only migration 1. A
		// version with no case does nothing.
		for (int v=oldVersion+1; v<=newVersion; v++) {
			Log.d("migration","Running migration #"+v);
			runMigration(db,v);
		}
		currentVersion=newVersion;
	}
	
	private void runMigration(SQLiteDatabase db, int newVersion) {
		switch (newVersion) {
		case 1:
			db.execSQL("CREATE TABLE \"notifications\" (\"auto_id\" INTEGER NOT NULL, \"time_millis\" LONG NOT NULL, \"data\" BLOB NOT NULL);");
			break;
		}
	}
}
