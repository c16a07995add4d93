/*
 * Keeps the user's stream names in one SQLite table, "streams", whose integer key streamId is
 * assigned by SQLite when a row is inserted. The class offers insert, rename, delete and lookups
 * by id or by name. Callers scan ids 1 to highestStreamId() and call getStreamInfo for each one,
 * skipping ids that return no name. Both onUpgrade and delete drop and recreate the table, so
 * every stored row is lost.
 */
package com.jaltevo.twitchcheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBTools extends SQLiteOpenHelper{

	   /**
	    * Opens or creates stream.db at schema version 1. Raising that version makes the helper
	    * call onUpgrade, which wipes the table.
	    */
	   public DBTools(Context applicationcontext) {
	        super(applicationcontext, "stream.db", null, 1);

	    }
    /**
     * Writes only the new name. The "streamId" entry is used only in the where clause. Returns the
     * number of rows changed, which is 0 when no row has that id.
     */
    public int updateStream(HashMap<String, String> queryValues) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", queryValues.get("name"));
        return database.update("streams", values, "streamId = ?", new String[]{queryValues.get("streamId")});

       

    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String query;
        // An INTEGER PRIMARY KEY aliases the rowid, so an insert without an id gets the largest id
        // plus one. For example, with rows 1, 2 and 3 the next insert gets 4; if row 3 is deleted
        // first, the next insert gets 3 again.
        query = "CREATE TABLE streams ( streamId INTEGER PRIMARY KEY, name TEXT )";
        database.execSQL(query);

       
    }
    /**
     * Empties the list by dropping and recreating the table. Keep its CREATE statement identical
     * to the one in onCreate.
     */
    public void delete(){
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	 String query;

    	 query = "DROP TABLE IF EXISTS streams";
         db.execSQL(query);

         query = "CREATE TABLE streams ( streamId INTEGER PRIMARY KEY, name TEXT )";
         db.execSQL(query);
   
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int version_old, int current_version) {
        String query;
        query = "DROP TABLE IF EXISTS streams";
        database.execSQL(query);
        onCreate(database);
       
    }

    /**
     * No id is given, so SQLite assigns streamId. Empty or repeated names are not checked here;
     * callers do that before calling.
     */
    public void insertStream(HashMap<String, String> queryValues) {
   

    	SQLiteDatabase database = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("name", queryValues.get("name"));
    	database.insert("streams", null, values);
        database.close();

    }

    // Returns the id of the last row, which the callers use as the highest stream id
    public int highestStreamId() {
    	// On an empty table lastId stays 0, so callers' loops over ids 1 to lastId run zero times.
    	int lastId = 0;
    	SQLiteDatabase database = this.getReadableDatabase();
    	String query = "select * from streams";
        Cursor cursor = database.rawQuery(query, null);
        int count= cursor.getCount();
        if(count>0){
        cursor.moveToLast();
        lastId = Integer.valueOf( cursor.getString(0));
        }
        cursor.close();
        return lastId;
    	

    }
   
    /**
     * Binds the name as a parameter and removes every row with exactly that name.
     */
    public void deleteStream(String name){
    	SQLiteDatabase database = this.getWritableDatabase();
    	String deleteQuery = "DELETE FROM  streams where name=?";
    	Log.i("DEBUG","DELETING WHERE name ="+name);
    	database.execSQL(deleteQuery, new Object[] {name});
    }
    public String getStreamId(String name){
    	SQLiteDatabase database = this.getReadableDatabase();
    	String query = "select * from streams where name=?; ";
    	// Column 0 is streamId. If several rows share the name, the first row returned supplies
    	// the id.
    	Cursor cursor = database.rawQuery(query, new String[] {name});
    	// A name with no row gives null.
    	if(!cursor.moveToFirst()){
    		cursor.close();
    		return null;
    	}
       	Log.i("DEBUG","SAVING THIS SHIT NAME "+name+" FOUND :"+cursor.getCount()+" TASKID :"+ cursor.getString(0));
    	
    	String id = cursor.getString(0);
    	 cursor.close();
         return id;
    }
    
    /**
     * Returns a map with a "name" entry for a matching row, or an empty map when no row matches.
     * In the empty case get("name") is null, which callers use to skip missing ids. Because
     * streamId is the primary key, the loop sees at most one row.
     */
    public HashMap<String, String> getStreamInfo(String id){
    	HashMap<String, String> streamInfo = new HashMap<String, String>();
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM streams where streamId='"+id+"'";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                streamInfo.put("name", cursor.getString(1));
                
            } while (cursor.moveToNext());
        }
        cursor.close();
        return streamInfo;
        
    }
    
}
