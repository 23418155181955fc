/*
 * Builds SQLite select and update statements through chained calls, runs them, and reads cursor
 * rows into Java objects. Select and Update collect SQL fragments as strings and their bound
 * values in one list in call order, and join them only in execute. The static helpers run
 * single-value queries, check whether a table exists, read a column or a whole row by its stored
 * type, and write a map as a row.
 */
package com.teltetec.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DBUtil {
	
	public static class Select {
		private String columns = "";
		private String tables = "";
		private String wheres = "";
		private ArrayList values = new ArrayList();
		private String order = "";
		private String limit = "";
		
		public Select(String tables)
		{
			this(tables, "*");
		}
		
		public Select(String tables, String columns)
		{
			this.tables = tables;
			this.columns = columns;
		}
		
		/**
		 * name must carry its own operator, because the placeholder is appended right after it:
		 * where("id=", 5) gives " where id=?". Each where call adds the keyword again, so later
		 * conditions go through and.
		 */
		public Select where(String name, Object value)
		{
			wheres += " where " + name + "?";
			values.add(value);
			return this;
		}
		
		public Select and(String name, Object value)
		{
			wheres += " and " + name + "?";
			values.add(value);
			return this;
		}
		
		public Select orderByAsc(String name)
		{
			order = " order by " + name + " asc";
			return this;
		}
		
		public Select orderByDesc(String name)
		{
			order = " order by " + name + " desc";
			return this;
		}
		
		public Select limit(int count)
		{
			limit = " limit " + count;
			return this;
		}
		
		public Cursor execute(SQLiteDatabase db)
		{
			// The pieces join in this fixed order whatever the call order, e.g.
			// select("t").limit(1).where("a=", 2) gives "select * from t where a=? limit 1".
			String sql = "select " + columns + " from " + tables + wheres + order + limit;
			String[] params = null;
			
			if (values.size() > 0)
			{
				params = new String[values.size()];
				for(int i = 0; i < params.length; ++i)
					params[i] = values.get(i).toString();
			}
			
			return db.rawQuery(sql, params);
		}
		
		/**
		 * Reads the first column of the first row as a long, or returns defval when the query
		 * yields no row.
		 */
		public long execScale(SQLiteDatabase db, long defval)
		{
			long result = defval; 
			
			Cursor cursor = execute(db);
			if (cursor.moveToNext())
				result = cursor.getLong(0); 
			cursor.close();
			
			return result;
		}
	}
	
	public static class Update {
		private String table = "";
		private String sets = "";
		private String wheres = "";
		private ArrayList values = new ArrayList();
		
		public Update(String table)
		{
			this.table = table;
		}
		
		/**
		 * The set placeholders come before the where ones in the SQL, but all values share one
		 * list in call order, so every set call must come before where and and.
		 */
		public Update set(String name, Object value)
		{
			sets += (sets.isEmpty() ? "" : ",") + name + "=?";
			values.add(value);
			return this;
		}
		
		public Update where(String name, Object value)
		{
			wheres += " where " + name + "?";
			values.add(value);
			return this;
		}
		
		public Update and(String name, Object value)
		{
			wheres += " and " + name + "?";
			values.add(value);
			return this;
		}
		
		public void execute(SQLiteDatabase db)
		{
			String sql = "update " + table + " set " + sets + wheres;
			
			db.execSQL(sql, values.toArray());
		}
	}
	
	public static Select select(String tables)
	{
		return new Select(tables);
	}
	public static Select select(String tables, String columns)
	{
		return new Select(tables,columns);
	}
	
	public static Update update(String table)
	{
		return new Update(table);
	}
	
	public static long execScale(SQLiteDatabase db, String strSql)
	{
		return execScale(db, strSql, null);
	}
	
	public static long execScale(SQLiteDatabase db, String strSql, String[] selectionArgs)
	{
		long result = 0;
		
		Cursor cursor = db.rawQuery(strSql, selectionArgs);
		if (cursor.moveToNext())
			result = cursor.getLong(0); 
		cursor.close();
		
		return result;
	}
	
	/**
	 * Counts sqlite_master rows of type table with the trimmed name, so " users " matches a table
	 * named users.
	 */
	public static boolean tableIsExist(SQLiteDatabase db, String tableName)
	{
		String strSql = "select count(*) as c from sqlite_master where type ='table' and name =?" ; 
		long count = DBUtil.execScale(db, strSql, new String[] { tableName.trim() });
		return count > 0;
	}  
	
	/**
	 * Returns the cell boxed by its stored type (Long, Double, String or byte[]), or null for a
	 * NULL cell; for a missing column or an unknown type it logs an error and returns null. The
	 * cast to T is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static <T>T getColumn(Cursor cursor, String strID) {
		Object obj = null;
		
		int i = cursor.getColumnIndex(strID);
		if (i >= 0) {
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				obj = null;
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				obj = cursor.getLong(i);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				obj = cursor.getDouble(i);
				break;
			case Cursor.FIELD_TYPE_STRING:
				obj = cursor.getString(i);
				break;
			case Cursor.FIELD_TYPE_BLOB:
				obj = cursor.getBlob(i);
				break;
			default:
				obj = null;
				Log.e("SmartBeltDatabase::getColumn", "不能识别的数据类型");
				break;
			}
		} else
			Log.e("SmartBeltDatabase::getColumn", "数据列不存在");
		
		return (T)obj;
	}
	
	/**
	 * Falls back to tDefault when the cell is NULL, the column is missing, or reading throws.
	 */
	public static <T> T getColumn(Cursor cursor, String strID, T tDefault) {
		try {
			Object obj = getColumn(cursor, strID);
			
			return obj != null ? (T)obj : tDefault;
		} catch (Exception e) {
			e.printStackTrace();
			return tDefault;
		}
	}
	
	/**
	 * Puts each non-NULL column of the current row under its column name; NULL cells are skipped,
	 * so a reused map keeps any earlier value for that key.
	 */
	public static void getRecord(Cursor cursor, HashMap<String, Object> record) {
		for (int i = 0; i < cursor.getColumnCount(); ++i) {
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				record.put(cursor.getColumnName(i), cursor.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				record.put(cursor.getColumnName(i), cursor.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				record.put(cursor.getColumnName(i), cursor.getString(i));

				break;
			case Cursor.FIELD_TYPE_BLOB:
				record.put(cursor.getColumnName(i), cursor.getBlob(i));
				break;
			default:
				Log.e("SmartBeltDatabase::getRecord", "不能识别的数据类型");
				break;
			}
		}
	}
	
	/**
	 * Writes record as one row with REPLACE, so a row clashing on a unique key is replaced; an
	 * empty map does nothing. Columns, placeholders and vals follow one key order, e.g. {a=1, b=2}
	 * gives "replace into t(a,b) values (?,?)" with vals [1, 2].
	 */
	public static void addRecord(SQLiteDatabase db, String table,
			HashMap<String, Object> record) {
		Set<String> keys = record.keySet();
		if (keys.size() > 0) {
			Iterator<String> i = keys.iterator();
			String strColumn = "";
			String strArg = ""; 
			Object vals[] = new Object[keys.size()];
			
			int n = 0;
			while (true) {
				String key = i.next();					
				
				strColumn += key;
				strArg += "?";
				vals[n] = record.get(key);
				
				if (i.hasNext() == false)
					break;

				strColumn += ",";
				strArg += ",";
				n++;
			}

			String strSql = "replace into " + table + "(" + strColumn
					+ ") values (" + strArg + ")";

			db.execSQL(strSql, vals);
		}
	}
}
