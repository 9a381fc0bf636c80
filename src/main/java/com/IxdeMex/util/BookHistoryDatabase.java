/*
 * Keeps a reading history in an SQLite table, with one row per file keyed uniquely by folder path
 * and file name. saveHistory checks hasHistory and then updates that row or inserts a new one.
 * Both paths write the current date and epoch-millisecond time, so a saved entry moves to the top
 * of the lists, which sort newest first. The loaders turn rows into ComicInfo objects and call
 * loadFromPath on folder + "/" + name. Every method fetches the database again and keeps it in the
 * database field.
 */
package com.IxdeMex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.IxdeMex.comic.ComicInfo;

import java.sql.Time;
import java.util.List;

public class BookHistoryDatabase extends SQLiteOpenHelper  {
	/**
	 * Holds the last handle obtained from the helper. Every method reassigns it before use.
	 */
	SQLiteDatabase database = null ;
	
	public BookHistoryDatabase(Context context) {
		// This is version 3. A device holding another stored version runs onUpgrade, which drops
		// all history.
		super(context, "NetFileApp_BOOL", null, 3) ;
	}
	
	/**
	 * Called only by saveHistory after hasHistory finds no row. The unique index on file_path and
	 * file_name rejects a second row for the same file.
	 */
	private  void insertHistory( String type,String filePath,String fileName ,int totalpage,int indexpage,long filesize, long readsize){
		this.database = this.getWritableDatabase() ;
		ContentValues	values = new ContentValues();
		values.put("type",type);
		values.put("file_name",fileName);
		values.put("file_path",filePath);
		values.put("totalpage",totalpage);
		values.put("indexpage",indexpage);
		values.put("filesize",filesize);
		values.put("readsize",readsize);
		values.put("reg_date",AppUtils.getCurrentDate());
		values.put("reg_time",System.currentTimeMillis());
		database.insert("TBOOK_HISTORY", null, values);
	}
	
	/**
	 * Rewrites every column of the matching row, including reg_date and reg_time, so the entry
	 * sorts as the most recent.
	 */
	private  void updateHistory( String type,String filePath,String fileName ,int totalpage,int indexpage,long filesize, long readsize){
		this.database = this.getWritableDatabase() ;
		ContentValues	 values = new ContentValues();
		values.put("type",type);
		values.put("file_name",fileName);
		values.put("file_path",filePath);
		values.put("totalpage",totalpage);
		values.put("indexpage",indexpage);
		values.put("filesize",filesize);
		values.put("readsize",readsize);
		values.put("reg_date",AppUtils.getCurrentDate());
		values.put("reg_time",System.currentTimeMillis());		
		database.update("TBOOK_HISTORY", values, "file_path=? AND file_name = ? ", 
				new String[] { filePath, fileName } );
	}
	
	/**
	 * Removes the single row for this folder and name. When no row matches, the table is
	 * unchanged.
	 */
	public void deleteHistory( String filePath, String fileName ) {
		this.database = this.getWritableDatabase() ;
		database.delete("TBOOK_HISTORY",
	    		"file_path=? AND file_name = ? ", new String[] { filePath,fileName } );
	}
	
	/**
	 * loadHistoryByPath		폴더의 기록 항목 로딩
	 */
	public String loadHistoryByPath( String filePath , List<ComicInfo> ComicList ){
		String ret = "" ;
		this.database = this.getReadableDatabase() ;
		// Sorts newest first, by reg_date and then reg_time. The returned string is always empty,
		// and results go into ComicList.
		Cursor	 cursor = this.database.rawQuery( 
				"select type, file_name, file_path , totalpage, indexpage, filesize, readsize, reg_date, reg_time from TBOOK_HISTORY where file_path = ? order by reg_date desc,reg_time desc " , new String[] { filePath } );
		// Each row becomes a ComicInfo, with readsize stored in modified and reg_date in memo.
		// Unlike loadAllHistory, this method does not copy the type column.
		while( cursor.moveToNext() ){
			String	 type = cursor.getString( 0 );
			String	 fileName   = cursor.getString( 1 );
			String	 myfolder = cursor.getString( 2);
			int	 	 totalPage   = cursor.getInt( 3 );
			int	 	 indexPage   = cursor.getInt( 4);
			long	 fileSize    = cursor.getLong( 5 );
			long	 readSize    = cursor.getLong( 6 );
			String	 regdate    = cursor.getString( 7 );
			long	 regtime    = cursor.getLong( 8 );
			
			Time time = new Time(regtime);
			
			ComicInfo info = new ComicInfo();
			info.displayName = fileName;
			info.folder = myfolder;
			info.fileSize =  fileSize;
			info.modified = readSize;
			info.pageCount = totalPage;
			info.currentIndex = indexPage;
			info.memo = regdate;
			String ltime = time.toString();
			
			// Builds the path as folder + "/" + name. For example, folder /sdcard/Books and name
			// a.zip give /sdcard/Books/a.zip.
			info.loadFromPath(info.folder + "/" + info.displayName);
			ComicList.add( info ) ;
		}
		cursor.close() ;

		return ret ;
	}
	

	/**
	 * loadAllHistory		전체 기록 항목 로딩
	 */
	public String loadAllHistory( List<ComicInfo> ComicList ){
		String ret = "" ;
		this.database = this.getReadableDatabase() ;
		// Uses the same row mapping as loadHistoryByPath, but covers every folder and also copies
		// type into name.
		Cursor	 cursor = this.database.rawQuery( 
				"select type, file_name, file_path , totalpage, indexpage, filesize, readsize, reg_date,reg_time from TBOOK_HISTORY order by reg_date desc, reg_time desc " , new String[] {   } );
		
		while( cursor.moveToNext() ){
			String	 type = cursor.getString( 0 );
			String	 fileName   = cursor.getString( 1 );
			String	 myfolder = cursor.getString( 2);
			int	 	 totalPage   = cursor.getInt( 3 );
			int	 	 indexPage   = cursor.getInt( 4);
			long	 fileSize    = cursor.getLong( 5 );
			long	 readSize    = cursor.getLong( 6 );
			String	 regdate    = cursor.getString( 7 );
			long	 regtime    = cursor.getLong( 8 );
			
			Time time = new Time(regtime);
			
			ComicInfo info = new ComicInfo();
			info.name = type;
			info.displayName = fileName;
			info.folder = myfolder;
			info.fileSize =  fileSize;
			info.modified = readSize;
			info.pageCount = totalPage;
			info.currentIndex = indexPage;
			info.memo = regdate;
			String ltime = time.toString();
			
			info.loadFromPath(info.folder + "/" + info.displayName);
			ComicList.add( info ) ;
		}
		cursor.close() ;

		return ret ;
	}	
	
	/**
	 * findHistory		파일 하나의 기록 항목 찾기
	 */
	public ComicInfo findHistory( String filePath, String fileName ){			
		ComicInfo ret = null ;
		this.database = this.getReadableDatabase() ;
		String[] columns = {"type", "file_name", "file_path" , "totalpage", "indexpage", "filesize", "readsize", "reg_date", "reg_time"};
		Cursor	 cursor = this.database.query(
				"TBOOK_HISTORY",
				columns,
				"file_path = ? AND file_name = ?",
				new String[] {  filePath, fileName},
				null,
				null,
				"reg_date",
				null);			
		// The unique index allows at most one row, so the ordering by reg_date has no effect. When
		// the file has no history, null is returned.
		if( cursor.getCount() > 0 ){
			cursor.moveToFirst();
			String	 item_type = cursor.getString( 0 );
			String	 item_fileName   = cursor.getString( 1 );
			String	 item_myfolder = cursor.getString( 2);
			int	 	 item_totalPage   = cursor.getInt( 3 );
			int	 	 item_indexPage   = cursor.getInt( 4);
			long	 item_fileSize    = cursor.getLong( 5 );
			long	 item_readSize    = cursor.getLong( 6 );
			String	 item_regdate    = cursor.getString( 7 );
			long	 item_regtime    = cursor.getLong( 8 );
			
			Time timme = new Time( item_regtime );
			String tt = timme.toString();
			
			// An empty stored type is replaced by the category that AppUtils.getFileCategory gives
			// for the file name.
			if( item_type.equals( "" ) )
				item_type =  AppUtils.getFileCategory( item_fileName );
			ComicInfo info = new ComicInfo();
			info.displayName = item_fileName ;
			info.folder = item_myfolder;
			info.fileSize =  item_fileSize ;
			info.modified = item_readSize ;
			info.pageCount = item_totalPage;
			info.currentIndex = item_indexPage;
			info.memo = item_regdate;
			info.name = item_type;
			info.loadFromPath( info.folder + "/" + info.displayName );
			ret = info ;
		}
		cursor.close() ;
		return ret ;
	}
	
	/**
	 * Database onCreate, onUpgrade
	 */
	@Override
	public void onCreate(SQLiteDatabase arg0) {
		// reg_date holds text from AppUtils.getCurrentDate and reg_time holds epoch milliseconds.
		// The lists sort by both, so entries from the same date stay in time order.
		arg0.execSQL("CREATE TABLE TBOOK_HISTORY(type TEXT, file_name TEXT, file_path TEXT, readsize Long , filesize Long , totalpage INTEGER, indexpage INTEGER ,reg_date TEXT ,reg_time Long )" ) ;
		// Makes file_path plus file_name the key that hasHistory, updateHistory, deleteHistory and
		// findHistory all match on.
		arg0.execSQL("CREATE UNIQUE INDEX locations_index ON TBOOK_HISTORY (file_path,file_name)") ;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		// Drops existing history rather than migrating it, then recreates the table and index.
		arg0.execSQL("DROP TABLE IF EXISTS TBOOK_HISTORY");
		onCreate( arg0) ;
	}

	public boolean hasHistory(String filePath, String fileName) {
		this.database = this.getReadableDatabase() ;
		Cursor cursor = this.database.rawQuery("select 1 from TBOOK_HISTORY where file_path = ? AND file_name = ? " , new String[] {  filePath, fileName} );
		// Only whether a row exists matters, which is why the query selects a constant.
		boolean ret = cursor.getCount() > 0 ;
		cursor.close() ;		
		return ret ;
	}
	
	
	/**
	 * mode is written to the type column.
	 */
	public void saveHistory( String mode, String filePath, String fileName, int totalpage, int indexpage, long filesize, long readsize ){
		if( hasHistory( filePath,fileName ) ){
			updateHistory( mode, filePath,fileName,totalpage,indexpage, filesize, readsize );
		}else{
			insertHistory( mode, filePath,fileName,totalpage,indexpage, filesize, readsize);
		}
	}	
	
	public void placeholder( )	{	
		
		
	}
	
}
