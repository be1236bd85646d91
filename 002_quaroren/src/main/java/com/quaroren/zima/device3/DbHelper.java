/*
 * Opens the app database file at schema version 8 and creates four tables. keydata and lockdata
 * hold six columns per device. lockkey and keylock link a lock id and a key id with a state value
 * under a composite primary key. The column-count constants set BaseDao's number of insert
 * placeholders and must match these statements.
 */
package com.quaroren.zima.device3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	public static final Integer KEY_DATA_COLUMNS = 6;
	public static final Integer LOCK_DATA_COLUMNS = 6;
	public static final Integer LOCK_KEY_COLUMNS = 3;
	public static final Integer KEY_LOCK_COLUMNS = 3;
	public DbHelper(Context context) {
		// Raising this version number makes existing installs run onUpgrade.
		super(context, "DBZima.db", null, 8);  
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		final String keyData = "create table if not EXISTS keydata(" +
				"_keyId varchar(32) primary key,_uniqueId varchar(32),_name varchar(50) not null,_mkey varchar(200) ,_cap int ,_remark varchar(255)" +
				");";
		db.execSQL(keyData);
		final String lockData = "create table if not EXISTS lockdata(" +
				"_lockId varchar(32) primary key,_uniqueId varchar(32),_name varchar(50) not null,_mkey varchar(200),_cap int ,_remark varchar(255)" +
				");";
		db.execSQL(lockData);
		final String rl = "create table if not EXISTS lockkey(" +
		"_lockId varchar(32),_keyId varchar(32),_state integer,PRIMARY KEY ('_lockId','_keyId')" +
		")";
		db.execSQL(rl);
		final String lr = "create table if not EXISTS keylock(" +
		"_keyId varchar(32),_lockId varchar(32),_state integer,PRIMARY KEY ('_keyId','_lockId')" +
		")";
		db.execSQL(lr);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVision, int newVision) {
		// Every table is dropped and then recreated through onCreate, so all stored rows are lost
		// on upgrade.
		final String dropKeyData = "DROP TABLE IF EXISTS keydata";
		db.execSQL(dropKeyData);
		final String dropLockData = "DROP TABLE IF EXISTS lockdata";
		db.execSQL(dropLockData);
		final String dropLockKey = "DROP TABLE IF EXISTS lockkey";
		db.execSQL(dropLockKey);
		final String dropKeyLock = "DROP TABLE IF EXISTS keylock";
		db.execSQL(dropKeyLock);
		onCreate(db);
	}
}
