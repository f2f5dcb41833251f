/*
 * Keeps one process-wide MachinePersist and writes a server sync payload into its database in a
 * single transaction. The nested AsyncSoapClient fetches that payload and asynStorage stores it,
 * so callers fetch first and then store. initContext must run before any other instance method,
 * since they all dereference machinePersist.
 */
package com.velderex.machine.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velderex.machine.exception.SoapException;
import com.velderex.machine.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager {

    private static final String TAG = StorageManager.class.getName();

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return StorageManagerMgrHolder.instance;
    }

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily and
     * only once, and JVM class initialization keeps concurrent first calls from racing.
     */
    private static class StorageManagerMgrHolder {
        private static StorageManager instance = new StorageManager();
    }

    private MachinePersist machinePersist;

    public void initContext(Context context) {
        this.machinePersist = new MachinePersist(context);
    }

    /**
     * All four arrays are read before the transaction begins, so a payload missing any of them
     * throws JSONException before anything is written. Rows go in as users, machines, grades, then
     * machine records. Any exception skips setTransactionSuccessful, so endTransaction in finally
     * rolls the batch back, and the exception is rethrown to the caller.
     */
    public void asynStorage(JSONObject jsonObject) throws Exception {
        SQLiteDatabase db = machinePersist.getWriteDb();

        JSONArray users = jsonObject.getJSONArray("users");
        JSONArray machines = jsonObject.getJSONArray("machines");
        JSONArray machineRecords = jsonObject.getJSONArray("machineRecords");
        JSONArray grades = jsonObject.getJSONArray("grades");

        db.beginTransaction();
        try {
            for (int i = 0; i < users.length(); i ++){
                JSONObject userJsonObject = users.getJSONObject(i);
                machinePersist.addUser(userJsonObject);
            }

            for (int i = 0; i < machines.length(); i ++){
                JSONObject machineObject = machines.getJSONObject(i);
                machinePersist.addMachine(machineObject);
            }

            for (int i = 0; i < grades.length(); i ++){
                JSONObject gradeObject = grades.getJSONObject(i);
                machinePersist.addGrade(gradeObject);
            }

            for (int i = 0; i < machineRecords.length(); i ++){
                machinePersist.addMachineRecord(machineRecords.getJSONObject(i));
            }
            db.setTransactionSuccessful();
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            Log.i(TAG, "...同步数据事务关闭...");
            db.endTransaction();
        }
    }

    public SQLiteDatabase getWriteDb() {
        return this.machinePersist.getWriteDb();
    }

    public MachinePersist getMachinePersist() {
        return machinePersist;
    }

    public static class AsyncSoapClient{
        /**
         * Sends the serial number and both sync timestamps, then parses the string form of the
         * reply as a JSON object; the task timestamp goes out under the key lastSyncTaskTime.
         */
        public static JSONObject syncDatas(String serialNo, String lastSyncTime, String lastTaskSyncTime)
                throws SoapException, JSONException {
            String soapMethod = "syncDatas";

            Map<String, Object> params = new HashMap<String, Object>();

            params.put("serialNo", serialNo);
            params.put("lastSyncTime", lastSyncTime);
            params.put("lastSyncTaskTime", lastTaskSyncTime);

            Object result = HttpUtils.callServer(soapMethod, params);

            return new JSONObject(result.toString());
        }

    }
}
