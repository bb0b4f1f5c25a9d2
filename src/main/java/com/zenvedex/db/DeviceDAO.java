/*
 * Static reads and writes on t_device, where the device MAC selects the rows. Each method makes
 * its own DBHelper, opens a writable database, does one lookup or write and closes it. Writes
 * report a boolean (rows affected above 0, or an insert id other than -1), and lookups return null
 * when no row matches. addDevice inserts a new MAC or updates an existing one, stamping
 * connectdatetime either way; updateDeviceConnectionTime refreshes just that stamp, and
 * getLastConnectedDevice sorts on it to find the most recently used device.
 */
package com.zenvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvedex.model.ConnectedDeviceInfo;

/**
 * 设备访问操作类
 *
 */
public class DeviceDAO {
    /**
     * Inserts the device when its MAC is absent, otherwise overwrites name, user, password and
     * time on the matching rows.
     */
    public static boolean addDevice(Context context, String deviceName, String deviceMac,
                                    String username, String userpwd) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("devicename", deviceName);
        values.put("devicemac", deviceMac);
        values.put("username", username);
        values.put("userpwd", userpwd);
        // Epoch milliseconds go into the real column, and larger values sort first in
        // getLastConnectedDevice.
        values.put("connectdatetime", System.currentTimeMillis());

        // 日志中不输出密码
        ContentValues logValues = new ContentValues(values);
        // Only the copy loses the password; values still carries it, so it is still written to the
        // table.
        logValues.remove("userpwd");
        Log.d("DeviceDAO", "values:" + logValues);

        // 先查询是否存在
        Cursor cursor = db.rawQuery("select * from t_device where devicemac = ?",
                new String[]{deviceMac});
        // A nonzero row count for this MAC turns the insert into an update.
        boolean needInsert = true;
        if (cursor != null && cursor.getCount() > 0) {
            needInsert = false;
        }
        if (cursor != null)
            cursor.close();

        // Inserting Row
        if (needInsert) {

            // directconnection is set only for new rows, so updating a known device keeps its
            // earlier flag.
            values.put("directconnection", 0);

            long id = db.insert("t_device", null, values);
            db.close(); // Closing database connection

            // insert returns -1 when the row could not be written, which becomes false here.
            return id != -1;
        } else {
            // update
            int updateCount = db.update("t_device", values, "devicemac=?", new String[]{deviceMac});
            db.close(); // Closing database connection

            // Every row with this MAC is updated, so the count can exceed 1.
            return updateCount > 0;
        }

    }

    public static boolean updateDeviceConnectionTime(Context context, String deviceMAC) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        // Only the timestamp changes, which moves this device to the top of
        // getLastConnectedDevice's ordering.
        values.put("connectdatetime", System.currentTimeMillis());
        // update
        int updateCount = db.update("t_device", values, "devicemac=?", new String[]{deviceMAC});
        db.close(); // Closing database connection

        return updateCount > 0;
    }

    public static boolean updateDeviceDirectConnection(Context context, String deviceMAC, boolean direct) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        // Stored as 1 or 0; the read methods treat any nonzero value as true.
        if (direct) {
            values.put("directconnection", 1);
        } else {
            values.put("directconnection", 0);
        }
        // update
        int updateCount = db.update("t_device", values, "devicemac=?", new String[]{deviceMAC});
        db.close(); // Closing database connection

        return updateCount > 0;
    }

    public static boolean updateDeviceName(Context context, String deviceMAC, String deviceName) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("devicename", deviceName);
        // update
        int updateCount = db.update("t_device", values, "devicemac=?", new String[]{deviceMAC});
        db.close(); // Closing database connection
        return updateCount > 0;
    }

    public static boolean updateDeviceUserPwd(Context context, String deviceMAC, String userPwd) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("userpwd", userPwd);
        // update
        int updateCount = db.update("t_device", values, "devicemac=?", new String[]{deviceMAC});
        db.close(); // Closing database connection
        return updateCount > 0;
    }

    /**
     * Removes every row with this MAC; false means none existed.
     */
    public static boolean deleteDevice(Context context, String deviceMAC) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return false;
        }
        // delete
        int deleteCount = db.delete("t_device", "devicemac=?", new String[]{deviceMAC});
        db.close(); // Closing database connection

        return deleteCount > 0;
    }

    /**
     * Returns the first row the cursor yields for this MAC, or null. connectdatetime is not copied
     * into the result.
     */
    public static ConnectedDeviceInfo getDevice(Context context, String deviceMAC) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.rawQuery("select * from t_device where devicemac = ?", new String[]{deviceMAC});

        if (cursor != null && cursor.getCount() > 0) {
            // A new cursor sits before the first row, so one moveToNext lands on that first row.
            if (cursor.moveToNext()) {

                ConnectedDeviceInfo deviceInfo = new ConnectedDeviceInfo();
                // 把当前游标值赋予设备信息对象
                int columnIndex = cursor.getColumnIndex("devicemac");
                // getColumnIndex gives -1 for a missing column, and that field is then left at its
                // default.
                if (columnIndex >= 0)
                    deviceInfo.setDevicemac(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("devicename");
                if (columnIndex >= 0)
                    deviceInfo.setDevicename(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("username");
                if (columnIndex >= 0)
                    deviceInfo.setUsername(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("userpwd");
                if (columnIndex >= 0)
                    deviceInfo.setUserpwd(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("directconnection");
                if (columnIndex >= 0)
                    deviceInfo.setDirectconnection(cursor.getInt(columnIndex) == 0 ? false : true);

                // The cursor and database are closed before returning on the found path, because
                // the shared cleanup below is skipped.
                cursor.close();
                db.close();
                return deviceInfo;
            }
        }

        // Reached when no row matched; both are still closed before returning null.
        if (cursor != null)
            cursor.close();
        db.close();
        return null;
    }

    /**
     * Sorted newest first, so the first row wins: rows stamped 1000 and 2000 return the one with
     * 2000. Returns null when the table is empty.
     */
    public static ConnectedDeviceInfo getLastConnectedDevice(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            return null;
        }
        // No WHERE clause, so every saved device is read and only the first is used.
        Cursor cursor = db.rawQuery("select * from t_device order by connectdatetime desc", null);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToNext()) {

                ConnectedDeviceInfo deviceInfo = new ConnectedDeviceInfo();
                // 把当前游标值赋予设备信息对象
                int columnIndex = cursor.getColumnIndex("devicemac");
                if (columnIndex >= 0)
                    deviceInfo.setDevicemac(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("devicename");
                if (columnIndex >= 0)
                    deviceInfo.setDevicename(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("username");
                if (columnIndex >= 0)
                    deviceInfo.setUsername(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("userpwd");
                if (columnIndex >= 0)
                    deviceInfo.setUserpwd(cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndex("directconnection");
                if (columnIndex >= 0)
                    deviceInfo.setDirectconnection(cursor.getInt(columnIndex) != 0);

                cursor.close();
                // Closed here because this path returns early and skips the cleanup below.
                db.close();
                return deviceInfo;
            }
        }

        if (cursor != null)
            cursor.close();
        db.close();
        return null;
    }
}
