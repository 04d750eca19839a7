/*
 * Stores local songs in one SQLite table (integer id, album, title, artist, path) and serves it
 * through a content provider at a single content URI. onCreate only builds the open helper. Each
 * query, insert and delete call opens the database through that helper, which creates the table on
 * first use, and keeps the handle in a shared field. Every operation first matches the URI against
 * the one registered pattern. A URI that does not match gives null or zero rather than an
 * exception.
 */
package com.melnetor.music.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class LocalMusicProvider extends ContentProvider {


	
		private static final String MUSIC_DB_NAME = "localmusic.db";
		private static final int MUSIC_DB_VERSION = 1;


		public static final int  LOCAL_MUSIC =1;
		public static final String TABLE_LOCAL_MUSIC ="localmusic_info";
		public  static final String AUTHORITY = "com.melnetor.music.localmusicprovider";
		/**
		 * This is exactly the pattern registered in the static block, so a URI with a row id
		 * appended, such as the one insert returns, does not match it.
		 */
		public static final String LOCAL_MUSIC_URI = "content://" + AUTHORITY + "/"+TABLE_LOCAL_MUSIC;

		private MusicSQLiteOpenHelper  musicOpenHelper;
		private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		private SQLiteDatabase  musicDatabase;
		/**
		 * The matcher is static, so this registration runs once per class load and all instances
		 * share it.
		 */
		static final String TAG = "melnetor LocalMusicProvider";static {
		uriMatcher.addURI(AUTHORITY, TABLE_LOCAL_MUSIC,LOCAL_MUSIC);
	}


	@Override
	public boolean onCreate() {
		musicOpenHelper = new MusicSQLiteOpenHelper(getContext());
		musicDatabase=null;
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {

		Cursor c = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The first call to getReadableDatabase runs MusicSQLiteOpenHelper.onCreate, so the table
		// exists before the builder queries it.
		musicDatabase=musicOpenHelper.getReadableDatabase();
		switch(uriMatcher.match(uri)){
		case LOCAL_MUSIC:
			qb.setTables(TABLE_LOCAL_MUSIC);
			// Selection, arguments and sort order go unchanged to SQLite. An unmatched URI skips
			// this and the method returns null.
			c=qb.query(musicDatabase, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			break;
		}
	

		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result=null;
		musicDatabase=musicOpenHelper.getWritableDatabase();
		switch(uriMatcher.match(uri)){
			case LOCAL_MUSIC:
				// SQLite insert returns -1 on failure, which leaves result null. On success, for
				// example row 7, the result is the request URI with "/7" appended.
				long row=musicDatabase.insert(TABLE_LOCAL_MUSIC, null, values);
				if(row >0){
					result=ContentUris.withAppendedId(uri, row);
				}
				break;
		}
		
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count=0;
		musicDatabase=musicOpenHelper.getWritableDatabase();
		switch(uriMatcher.match(uri)){
		case LOCAL_MUSIC:
			count=musicDatabase.delete(TABLE_LOCAL_MUSIC,selection,selectionArgs);
			break;
	}
		return count;
	}


	
	private class MusicSQLiteOpenHelper extends SQLiteOpenHelper {
		MusicSQLiteOpenHelper(Context context) {
			      super(context, MUSIC_DB_NAME, null, MUSIC_DB_VERSION);
			  }

			  // SQLiteOpenHelper的构造方法传过来的参数：
				  // 1. 创建数据库的名字 2. null，创建默认的cursorfactory来创建cursor对象，
				   //3.数据库的版本，如果数据库没有创建，系统在创建数据库之后
				  //  会用这个版本号初始化这个数据库。
			@Override
			  public void onCreate(SQLiteDatabase db) {
				  // An INTEGER PRIMARY KEY column aliases the rowid, so the row number that insert
				  // returns equals id. The four text columns are not null, so an insert that
				  // leaves any of them out fails and returns null.
				  String sqlMusic="create table "+TABLE_LOCAL_MUSIC+"(id INTEGER PRIMARY KEY, album varchar(50) not null, title varchar(50) not null, artist varchar(50) not null, path varchar(50) not null)";
				  db.execSQL(sqlMusic);
			  }

			@Override
			  public void onUpgrade(SQLiteDatabase db, int oldVersion, int
			          newVersion) {
			  }
		}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
