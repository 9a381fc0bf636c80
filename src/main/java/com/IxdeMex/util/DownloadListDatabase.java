/*
 * Stores downloaded items per user in an SQLite table that is unique on user, file id and file
 * name. saveItem checks itemExists on those three columns and then updates the row or inserts a
 * new one. loadItems reads every row for one user back into DownloadItem objects, choosing the
 * constructor by down_mode. A version change drops the table and recreates it empty.
 */
package com.IxdeMex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.IxdeMex.adapter.DownloadItem;
import com.IxdeMex.adapter.DownloadListener;

import java.util.List;

public class DownloadListDatabase extends SQLiteOpenHelper  {
	SQLiteDatabase database = null;
	
	public DownloadListDatabase(Context context) {
		// This is version 5 of the NetFileApp database. A different stored version triggers
		// onUpgrade.
		super(context, "NetFileApp", null, 5) ;
	}
	
	/**
	 * Called only by saveItem when no row has this user, file id and name, because the unique
	 * index would reject a duplicate.
	 */
	private  void insertItem( String mode, String fileId, String name, String userId
			,String path,String regdate,String file_size,String cryn,String adult, String group_id,String price, int type ){
		this.database = this.getWritableDatabase() ;
		ContentValues	 values = new ContentValues();
		values.put("down_mode",mode);
		values.put("file_id",fileId);
		values.put("file_name",name);
		values.put("user_id",userId);
		values.put("savepath",path);
		values.put("regdate",regdate);
		values.put("file_size",file_size);
		values.put("cryn",cryn);
		values.put("adult",adult);
		values.put("group_id",group_id);
		values.put("price",price);
		values.put("file_type",type);						
		database.insert("TDOWNLIST_MYFOLDER", null, values);		
	}
	
	private  void updateItem( String mode, String fileId, String name, String userId
			,String path,String regdate,String file_size,String cryn,String adult, String group_id,String price, int type ){
		this.database = this.getWritableDatabase() ;
		ContentValues	 values = new ContentValues();
		values.put("down_mode",mode);
		values.put("file_id",fileId);
		values.put("file_name",name);
		values.put("user_id",userId);
		values.put("savepath",path);
		values.put("regdate",regdate);
		values.put("file_size",file_size);
		values.put("cryn",cryn);
		values.put("adult",adult);
		values.put("group_id",group_id);
		values.put("price",price);
		values.put("file_type",type);		
		// The match uses the three unique-key columns, as itemExists does, so a row stored under
		// another mode takes the new mode and data.
		database.update("TDOWNLIST_MYFOLDER", values, 
				"file_id = ? AND file_name = ? AND user_id = ? ", 
				new String[] {fileId, name,userId  });
	}

	/**
	 * Matches on five columns, so a row saved with a different mode or savepath than the values
	 * given here is left in place.
	 */
	public void deleteItem( String mode, String fileId, String name, String path, String userId ) {
		this.database = this.getWritableDatabase() ;
		database.delete("TDOWNLIST_MYFOLDER",
	    		"down_mode = ? AND file_id = ? AND file_name = ? AND savepath = ? AND user_id = ? ", 
	    		new String[] { mode, fileId,name,path, userId } );		
	}
	
	public void loadItems( List<DownloadItem> itemList,  String userId){
		this.database = this.getReadableDatabase() ;
		Cursor cursor = this.database.rawQuery("select down_mode, file_id , file_name , user_id , regdate , savepath , file_size , cryn , adult , group_id ,price, file_type  from TDOWNLIST_MYFOLDER where user_id=? " , new String[] { userId } );
		while( cursor.moveToNext() ){
			String	 down_mode = cursor.getString( 0 );
			String	 file_id = cursor.getString( 1 );
			String	 file_name = cursor.getString( 2 );
			String	 user_id = cursor.getString( 3 );
			String	 regdate = cursor.getString( 4 );
			String	 savepath = cursor.getString( 5 );
			String	 file_size = cursor.getString( 6 );
			String	 cryn = cursor.getString( 7 );
			String	 adult = cursor.getString( 8 );
			String	 group_id = cursor.getString( 9 );
			String	 price = cursor.getString( 10 );
			// The stored integer is mapped back through DownloadListener.fromType.
			int	 	type  = cursor.getInt( 11 );
			
			DownloadItem item = null;
			// Mode "0" rows pass an empty string and leave out the size, cryn, adult and group_id
			// columns. Other modes pass all of them.
			if (down_mode.equals("0")) {  //  Name 을 folder 명으로 사용
				item = new DownloadItem(user_id, file_id, "" , file_name, savepath, regdate , price	,DownloadListener.fromType(type)	);
			}
			else {
				item = new DownloadItem(user_id, file_id, file_name, file_size, cryn, adult, group_id, savepath, regdate , price ,DownloadListener.fromType(type) );
			}
			itemList.add(item);
		}
		cursor.close();			
		// Unlike the other methods, this one closes the database after reading.
		this.database.close();		
	}
	
	public boolean itemExists(String fileId, String name, String userId) {
		this.database = this.getReadableDatabase() ;
		Cursor cursor = this.database.rawQuery("select file_id from TDOWNLIST_MYFOLDER where file_id = ? AND file_name = ? AND user_id = ? " , new String[] {  fileId, name, userId } );

		boolean ret = cursor.getCount() > 0 ;
		cursor.close() ;		
		return ret ;
	}
	
	public void saveItem(String mode,String fileId,String name,String userId ,String path, String regdate, String fileSize, String cryn, String adult, String groupId, String price, int type ){
		if( itemExists( fileId, name, userId ) ){
			updateItem( mode,fileId,name,userId,path, regdate ,  fileSize,  cryn, adult, groupId, price, type);
		}else{
			insertItem( mode,fileId,name,userId,path, regdate ,  fileSize,  cryn, adult, groupId, price, type);
		}
	}

	/**
	 * Database onCreate, onUpgrade
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//down_mode : 0 - Myfolder Dir , 1- File
		db.execSQL("CREATE TABLE TDOWNLIST_MYFOLDER(down_mode TEXT,file_id TEXT, file_name TEXT, user_id TEXT , regdate TEXT, savepath TEXT" +
				",file_size TEXT, cryn TEXT" +
				", adult TEXT, group_id TEXT" +
				", price TEXT" +
				", file_type INTEGER)" ) ;
		// The user_id index serves the per-user query in loadItems. The unique index enforces the
		// key that itemExists and updateItem match on.
		db.execSQL("CREATE INDEX locations_index ON TDOWNLIST_MYFOLDER (user_id)") ;
		db.execSQL("CREATE UNIQUE INDEX locations_index2 ON TDOWNLIST_MYFOLDER (user_id,file_id,file_name)") ;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all download records.
		db.execSQL("DROP TABLE IF EXISTS TDOWNLIST_MYFOLDER");
		onCreate( db) ;
	}

	
}
