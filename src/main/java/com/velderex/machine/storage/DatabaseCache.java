/*
 * The base class for storage classes that share cache.db through CacheHelper. The constructor
 * opens one writable handle and keeps it in writeDb. getReadable opens a read handle on demand.
 * Both getters try twice on SQLiteException, then log and return null, so writeDb may be null if
 * opening fails.
 */
package com.velderex.machine.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class DatabaseCache {

    protected String tag = getClass().getName();

    protected CacheHelper cacheHelper;

    protected SQLiteDatabase writeDb;

    public DatabaseCache(Context context) {
        cacheHelper = new CacheHelper(context);
        writeDb = getWritable();
    }


    protected SQLiteDatabase getWritable() {
        Log.i(tag, "===获取可写数据库句柄===");
        SQLiteDatabase db = null;
        // A single retry: the first exception is dropped, and only the second one is logged.
        try {
            db = cacheHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            try {
                Log.i(tag, "===重启获取数据库可写句柄===");
                db = cacheHelper.getWritableDatabase();
            } catch (SQLiteException e1) {
                Log.e(tag, e1.getMessage());
            }
        }
        return db;
    }

    protected SQLiteDatabase getReadable() {
        SQLiteDatabase db = null;
        try {
            db = cacheHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            try {
                Log.i(tag, "===重启获取数据库可读句柄===");
                db = cacheHelper.getReadableDatabase();
            } catch (SQLiteException e1) {
                Log.e(tag, e1.getMessage());
            }
        }
        return db;
    }

    public SQLiteDatabase getWriteDb(){
        return this.writeDb;
    }


}
