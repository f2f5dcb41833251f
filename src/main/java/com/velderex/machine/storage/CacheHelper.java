/*
 * Opens cache.db at schema version 6 and keeps every install on the same schema. A fresh database
 * gets the base tables from initDb, then every upgrade step in order. An existing database gets
 * only the steps its old version lacks. Each step only creates tables or adds columns, and later
 * steps depend on earlier ones. upgrade5To6 alters task_ass_time, which upgrade3To4 creates, so
 * the steps must run in order.
 */
package com.velderex.machine.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheHelper extends SQLiteOpenHelper {

    private static final String TAG = CacheHelper.class.getName();

    /**
     * Raising this number makes Android call onUpgrade on existing databases. Each new step needs
     * a branch in onUpgrade and a matching call at the end of onCreate, or fresh and upgraded
     * installs will differ.
     */
    private static final int VERSION = 6;

    private static final String NAME = "cache.db";


    public CacheHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "===创建数据库 ===");
        initDb(sqLiteDatabase);
        // Runs the upgrade steps in ascending order, so a new database reaches the same version 6
        // schema that onUpgrade produces.
        upgrade2To3(sqLiteDatabase);
        upgrade3To4(sqLiteDatabase);
        upgrade4To5(sqLiteDatabase);
        upgrade5To6(sqLiteDatabase);
    }

    /**
     * Creates the version 1 tables: user, machine, machinerecords and grade. None of them uses "if
     * not exists", so this must only run on an empty database.
     */
    private void initDb(SQLiteDatabase db) {
        String machineSql = "create table machine (" +
                " machine_id integer, name varchar(50), " +
                "status tinyint DEFAULT 0, serialno varchar(255) " +
                " )";

        String machineRecordSql = "create table machinerecords " +
                " (" +
                " idx integer primary key autoincrement, " +
                " audiopath varchar(255), " +
                " audio_time tinyint, local_path varchar(255), " +
                " type varchar(10), " +
                " text varchar(300)," +
                " machine_id integer default 0, " +
                " msgId integer default 0, " +
                " creator_id integer, " +
                " serialNo varchar(100), createtime datetime " +
                " )";

        //用户表
        String userSql = " create table user (" +
                " user_id integer, " +
                " name varchar(255), " +
                " status tinyint default 0, " +
                " photo varchar(255), " +
                " type tinyint" +
                " )";
        //等级表
        String gradeSql = " create table grade (" +
                " gradeId integer, " +
                " name varchar(255), " +
                " status tinyint " +
                " ) ";

        db.execSQL(userSql);
        db.execSQL(machineSql);
        db.execSQL(machineRecordSql);
        db.execSQL(gradeSql);

    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "===数据库升级===");
        // Each branch tests only oldVersion, so one upgrade cascades through every later step. For
        // example, oldVersion 4 skips the first two branches and runs upgrade4To5, then
        // upgrade5To6. Versions 1 and 2 both start at upgrade2To3.
        if (oldVersion <= 2) {
            upgrade2To3(sqLiteDatabase);
        }

        if (oldVersion <= 3) {
            upgrade3To4(sqLiteDatabase);
        }

        if (oldVersion <= 4) {
            upgrade4To5(sqLiteDatabase);
        }

        if (oldVersion <= 5) {
            upgrade5To6(sqLiteDatabase);
        }
    }

    /**
     * 2到3的升级
     */
    private void upgrade2To3(SQLiteDatabase db) {
        // The video_record table starts with status 0 and an empty tokens string unless the insert
        // sets them.
        String recordSql = "create table video_record" +
                "(id integer primary key autoincrement," +
                " server_id integer," +
                " createTime datetime, " +
                "uploadTime datetime, " +
                "duration integer default 0," +
                " tokens varchar(255) default '', " +
                "cover varchar(100), " +
                "status integer default 0, " +
                "videoPath varchar(100)" +
                ")";
        db.execSQL(recordSql);

        // Holds one row per IdCardVisitor; its column names match the keys that
        // IdCardVisitor.persist puts. status starts at 0, and updateUploadStatus overwrites it
        // after an upload.
        String visitorSql = "create table visitor_record(id integer primary key autoincrement," +
                "name varchar(100)," +
                " sex integer," +
                " nation varchar(100)," +
                "birthday date," +
                " address varchar(100)," +
                "idNumber varchar(100)," +
                "visaOffice varchar(100)," +
                "effectTimeStart date," +
                "effectTimeEnd varchar(30)," +
                "newestAddress varchar(100)," +
                "visitorDate datetime," +
                " status tinyint default 0" +
                " )";
        db.execSQL(visitorSql);
    }

    private void upgrade3To4(SQLiteDatabase db) {
        String taskSql = " create table tasks ( " +
                "id integer primary key, name varchar(255), " +
                "update_time integer)";
        db.execSQL(taskSql);

        String assTimeLine = " create table task_ass_time ( " +
                "id integer primary key, " +
                "start_time varchar(60), " +
                "end_time varchar(60), " +
                "position integer, " +
                "task_id integer)";
        db.execSQL(assTimeLine);

        String assMedia = "create table task_ass_media (" +
                " id integer primary key, " +
                "path varchar(255), " +
                "position integer, " +
                "task_id integer)";
        db.execSQL(assMedia);
    }

    private void upgrade4To5(SQLiteDatabase db) {
        // This is the only step that uses "if not exists", so running it on a database that
        // already has music_history does not fail.
        String sql = " create table if not exists music_history ( " +
                "id integer primary key autoincrement, " +
                "start_time varchar(60), " +
                "end_time varchar(60), " +
                "task_id integer, " +
                "uploaded tinyint, " +
                "level varchar(30), " +
                "music_path varchar(255)" +
                ")";

        db.execSQL(sql);
    }


    private void upgrade5To6(SQLiteDatabase db) {
        String sql = " create table task_ass_week ( " +
                "id integer primary key autoincrement, " +
                "week tinyint, " +
                "task_id integer)";
        db.execSQL(sql);

        // Adds a volume column to the existing task_ass_time rows. It relies on upgrade3To4 having
        // created that table.
        String sql2 = " alter table task_ass_time add volume integer(3) ";
        db.execSQL(sql2);
    }


}
