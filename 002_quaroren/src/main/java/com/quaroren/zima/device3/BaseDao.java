/*
 * Base for table-backed data access. A subclass sets tableName, createSql and columnCount in its
 * constructor and supplies fromCursor and toValues. This class runs the SQL on the app-wide
 * database and mirrors rows in the public items list. queryList reloads items, addItem inserts and
 * then appends, and subclasses prune items after their own deletes. The database handle is read
 * from AppContext at construction, so it must exist by then.
 */
package com.quaroren.zima.device3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaroren.zima.app.AppContext;

import java.util.ArrayList;

public abstract class BaseDao {
	String tableName = "";
	String createSql = "";
	String filter = "";
	String customSql = "";
	int columnCount = 0;
	public ArrayList items = new ArrayList();
	ArrayList queryResults = new ArrayList();
	ArrayList cache = new ArrayList();
	SQLiteDatabase database;
	public BaseDao(){
		database = AppContext.getInstance().database;
	}
	/**
	 * A null or empty customSql falls back to selecting every row of tableName.
	 */
	public ArrayList queryAll(){
		String sql = this.customSql;
		if(this.customSql == null || this.customSql.length() == 0){
			sql = "select * from " + this.tableName;
		}
		return this.queryList(sql, null);
	}
	public ArrayList queryList(String sql, String[] args) {
		// queryResults is reused, so a list returned earlier is emptied and refilled by this call.
		// items receives its own copy.
		this.queryResults.clear();
		Cursor cursor = this.database.rawQuery(sql, args);
		cursor.moveToFirst();
		// moveToFirst has already placed the cursor on the first row, so the do-while reads that
		// row before advancing. Rows for which fromCursor returns null are dropped.
		if(cursor.getCount() > 0){
			do{
				Object obj = this.fromCursor(cursor);
				if(obj != null){
					this.queryResults.add(obj);
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		this.items.clear();
		this.items.addAll(queryResults);
		return this.queryResults;
	}
	abstract Object fromCursor(Cursor cursor);
	/**
	 * Values bind by position, so toValues must return them in the table's column order.
	 */
	public boolean insert(Object item){
		Object[] values = this.toValues(item);
		String insertSql = this.buildInsertSql();
		return this.execute(insertSql, values);
	}
	/**
	 * Works like execute, but returns false on any exception without printing it.
	 */
	public boolean executeQuietly(String sql, Object[] values){
		boolean ret = false;
		try{
			this.database.execSQL(sql, values);
			ret = true;
		} catch(Exception ex){}
		return ret;
	}
	/**
	 * Adds one placeholder per column. For example, columnCount 3 on table t gives "insert into t
	 * values (?,?,?)".
	 */
	public String buildInsertSql(){
		String condition = "";
		for(int i = 0; i < this.columnCount; i++){
			if(condition.length() > 0){
				condition += ",?";
			} else {
				condition += "?";
			}
		}
		return "insert into " + this.tableName + " values (" + condition + ")";
	}
	abstract Object[] toValues(Object item);
	/**
	 * items grows only when the insert succeeded, which keeps the cache in step with the table.
	 */
	public boolean addItem(Object item){
		if(this.insert(item)){
			this.items.add(item);
			return true;
		} else {
			return false;
		}
	}
	public boolean execute(String sql, Object[] values){
		boolean ret = false;
		try{
			this.database.execSQL(sql, values);
			ret = true;
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}
	public boolean deleteRows(String condition, String[] keys){
		boolean ret = false;
		try{
			this.database.delete(this.tableName, condition, keys);
			ret = true;
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}
	public boolean createTable(){
		boolean ret = false;
		try{
			this.database.execSQL(this.createSql);
			ret = true;
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}
}
