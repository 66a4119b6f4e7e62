/*
 * Keeps a local SQLite store of recent provider calls, stored providers, favorite provider ids and
 * ride points, with insert, update, lookup and prune operations on each. Every method reaches the
 * database through the nested open helper, which creates the four tables on first use and drops
 * and recreates them all on a version upgrade. Construction prunes ride points, stored providers
 * and provider calls at once, so each table stays bounded. The updateOrAdd methods first look a
 * row up and then choose between update and insert. Many methods catch SQLException and only log
 * it, but several query methods let it propagate.
 */
package com.cyridor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyridor.datatypes.Globals;
import com.cyridor.datatypes.Provider;
import com.cyridor.datatypes.StoredProviderCall;
import com.cyridor.datatypes.ridepoint.RidePoint;

import java.util.ArrayList;
import java.util.List;

public class TaxiDBLink {
    private static final String TAG = "TaxiDBlink";

    private static final String DATABASE_NAME = "cyridor.db";
    /**
     * Raising this number makes the helper run onUpgrade, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 13;

    private static final String TABLE_PROVIDERCALLS = "providercalls";
    private static final String TABLE_FAVORITES = "favorites";
    private static final String TABLE_GLOBALS = "globals";
    private static final String TABLE_PROVIDER = "provider";
    private static final String TABLE_RIDEPOINT = "ridepoint";

    /**
     * The only route to the database; the readable and writable accessors below delegate to it.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Pruning runs on every construction, so creating an instance opens the database, creating it
     * if needed, and trims the tables before any caller uses it.
     */
    public TaxiDBLink(Context context) {
        mOpenHelper = new DatabaseHelper(context);

        pruneRidePoints();
        pruneStoredProvider();
        pruneProviderCalls();
    }

    public void addFavorite(long id) {

        // Skips the insert when a row already exists, so this method adds at most one favorite row
        // per provider id; the check and the insert are separate queries.
        if (isFavorite(id) == true)
            return;

        ContentValues initialValues = new ContentValues();

        try {
            SQLiteDatabase db = getWritableDatabase();
            initialValues.put(StoredProviderCall.DB_PROVIDERID, id);
            // insertOrThrow raises SQLException on failure, so the problem reaches the log instead
            // of being reported only as a -1 row id.
            db.insertOrThrow(TABLE_FAVORITES, null, initialValues);

        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    /**
     * The provider id column is UNIQUE, so inserting an id that is already stored fails and only
     * logs a warning; updateOrAddProvider checks first to avoid this.
     */
    public void addProvider(Provider provider) {
        ContentValues initialValues = provider.toContentValues();
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.insertOrThrow(TABLE_PROVIDER, null, initialValues);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void addProviderCall(StoredProviderCall callInfo) {
        ContentValues initialValues = callInfo.toContentValues();
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.insertOrThrow(TABLE_PROVIDERCALLS, null, initialValues);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void addRidePoint(RidePoint pt) {
        ContentValues initialValues = pt.toContentValues();

        // The insert time from the wall clock is what pruneRidePoints and getRecentRidePoints
        // order by.
        initialValues.put("timestamp", System.currentTimeMillis());

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.insertOrThrow(TABLE_RIDEPOINT, null, initialValues);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void clearRecentCalls() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_PROVIDERCALLS, null, null);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void clearRidePoints() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_RIDEPOINT, null, null);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void deleteStoredProvider(long companyId) {
        try {
            // The numeric id is concatenated straight into the where clause, so every row with
            // that id is deleted.
            String where = Provider.DB_ID + "=" + Long.toString(companyId);
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_PROVIDER, where, null);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    /**
     * Results come in ROWID ascending order, oldest insert first; pruneStoredProvider depends on
     * this to delete the oldest providers first. An empty list is returned on a SQL error.
     */
    public List<Long> getAllStoredProviderIds() {
        List<Long> returnList = new ArrayList<Long>();
        String[] columns = new String[] { Provider.DB_ID };
        try {
            SQLiteDatabase db = getReadableDatabase();
            String orderBy = "ROWID ASC";

            Cursor cursor = db.query(TABLE_PROVIDER, columns, null, null, null, null, orderBy);
            int companyIdColumnIndex = cursor.getColumnIndex(Provider.DB_ID);
            while (cursor.moveToNext()) {
                returnList.add(cursor.getLong(companyIdColumnIndex));
            }
            cursor.close();
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }

        return returnList;
    }

    /**
     * Matches on the call's primary key, so at most one row comes back; returns null when none
     * does. SQL errors are not caught here.
     */
    public StoredProviderCall getCall(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String orderBy = StoredProviderCall.DB_LOCALTIMSTAMP + " DESC";
        String limit = "1";
        String table = TABLE_PROVIDERCALLS;
        String selection = StoredProviderCall.DB_ID + "=" + id;

        Cursor cursor = db.query(table, null, selection, null, null, null, orderBy, limit);

        StoredProviderCall spc = null;
        if (cursor.moveToNext()) {
            spc = new StoredProviderCall();
            spc.fromCursor(cursor);
        }
        cursor.close();
        return spc;
    }

    /**
     * Each favorite row triggers its own getProvider query; favorites whose provider row has been
     * deleted are skipped, so the array can be shorter than the favorites table.
     */
    public Provider[] getFavorites() {
        List<Provider> returnList = new ArrayList<Provider>();

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_FAVORITES, null, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(StoredProviderCall.DB_PROVIDERID));
                Provider provider = getProvider(id);

                if (provider != null) {
                    returnList.add(provider);
                }
            }
            cursor.close();
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }

        return returnList.toArray(new Provider[returnList.size()]);

    }

    /**
     * Returns the 20 newest calls by local timestamp, the same window that pruneProviderCalls
     * keeps.
     */
    public StoredProviderCall[] getLatestCalls() {
        String table = TABLE_PROVIDERCALLS;
        String selection = null;
        String orderBy = StoredProviderCall.DB_LOCALTIMSTAMP + " DESC";
        String limit = "20";
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(table, null, selection, null, null, null, orderBy, limit);
        List<StoredProviderCall> returnList = new ArrayList<StoredProviderCall>();

        while (cursor.moveToNext()) {
            StoredProviderCall spc = new StoredProviderCall();
            spc.fromCursor(cursor);
            returnList.add(spc);
        }

        StoredProviderCall[] returnCalls = returnList.toArray(new StoredProviderCall[returnList.size()]);
        cursor.close();
        return returnCalls;
    }

    public Provider getProvider(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = null;
        String selection = Provider.DB_ID + "=" + id;
        String limit = "1";

        Cursor cursor = db.query(TABLE_PROVIDER, columns, selection, null, null, null, null, limit);

        Provider provider = null;
        if (cursor.moveToNext()) {
            provider = Provider.createFromCursor(cursor);
        }
        cursor.close();
        return provider;
    }

    /**
     * Returns 0 when no provider row exists, so a result of 0 cannot be told apart from a stored
     * timestamp of 0.
     */
    public long getProviderTimestamp(long id) {
        long returnVal = 0;
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = null;
        String selection = Provider.DB_ID + "=" + id;
        String limit = "1";

        Cursor cursor = db.query(TABLE_PROVIDER, columns, selection, null, null, null, null, limit);

        if (cursor.moveToNext()) {
            returnVal = cursor.getLong(cursor.getColumnIndex(Provider.DB_TIMESTAMP));
        }
        cursor.close();
        return returnVal;
    }

    SQLiteDatabase getReadableDatabase() {
        return mOpenHelper.getReadableDatabase();
    }

    /**
     * Finds the newest call to the given provider id, or null; updateOrAddCall uses this to decide
     * whether to merge a new call into an existing row.
     */
    public StoredProviderCall getRecentCallTo(long id) {
        SQLiteDatabase db = getReadableDatabase();

        String table = TABLE_PROVIDERCALLS;
        String selection = StoredProviderCall.DB_PROVIDERID + "=" + id;
        String orderBy = StoredProviderCall.DB_LOCALTIMSTAMP + " DESC";
        String limit = "1";

        Cursor cursor = db.query(table, null, selection, null, null, null, orderBy, limit);

        StoredProviderCall spc = null;
        if (cursor.moveToNext()) {
            spc = new StoredProviderCall();
            spc.fromCursor(cursor);
        }
        cursor.close();
        return spc;
    }

    /**
     * Returns up to 20 points, newest first; rows that createFromCursor rejects with null are
     * dropped, so fewer may come back even from a full table. On a SQL error an empty array is
     * returned.
     */
    public RidePoint[] getRecentRidePoints() {

        String table = TABLE_RIDEPOINT;
        String selection = null;
        String orderBy = "timestamp DESC";
        String limit = "20";
        RidePoint[] returnPoints = new RidePoint[0];

        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query(table, null, selection, null, null, null, orderBy, limit);
            List<RidePoint> returnList = new ArrayList<RidePoint>();

            while (cursor.moveToNext()) {
                RidePoint rp = RidePoint.createFromCursor(cursor);
                if (rp != null) {
                    returnList.add(rp);
                }
            }

            returnPoints = new RidePoint[returnList.size()];
            returnPoints = returnList.toArray(returnPoints);

            cursor.close();
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }

        return returnPoints;
    }

    public long getRidePointId(RidePoint pt) {
        long returnId = -1;
        SQLiteDatabase db = getReadableDatabase();
        // A ride point is identified by its stringified form stored in the name column; the value
        // is passed as a bound argument rather than concatenated.
        Cursor cursor = db.query(TABLE_RIDEPOINT, null, "name=?", new String[] { pt.stringify() }, null, null, null, "1");
        if (cursor.moveToNext()) {
            returnId = cursor.getLong(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return returnId;
    }

    public void readGlobals(Globals globals) {

    }

    SQLiteDatabase getWritableDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    /**
     * Returns false both when no favorite row exists and when the query fails.
     */
    public boolean isFavorite(long id) {
        boolean returnVal = false;

        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query(TABLE_FAVORITES, null, StoredProviderCall.DB_PROVIDERID + "=" + id, null, null, null, null, null);
            returnVal = cursor.moveToNext();
            cursor.close();
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }

        return returnVal;
    }

    public void pruneProviderCalls() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            long lastStamp = 0;
            // OFFSET 19 after sorting newest first fetches the 20th newest call; with 25 rows it
            // selects row 20, and the delete below removes the 5 older ones.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PROVIDERCALLS + " ORDER BY " + StoredProviderCall.DB_LOCALTIMSTAMP
                    + "  DESC LIMIT 1 OFFSET 19", null);

            if (cursor.moveToFirst()) {
                lastStamp = cursor.getLong(cursor.getColumnIndex(StoredProviderCall.DB_LOCALTIMSTAMP));
            }
            cursor.close();

            // With fewer than 20 rows no row is found and lastStamp stays 0, so nothing is
            // deleted; a 20th row whose timestamp is 0 is treated the same way.
            if (lastStamp != 0) {
                // The comparison is strictly less-than, so rows sharing the 20th timestamp are all
                // kept and more than 20 can remain.
                db.delete(TABLE_PROVIDERCALLS, StoredProviderCall.DB_LOCALTIMSTAMP + "<" + Long.toString(lastStamp), null);
            }
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    // Remove all records except the newest 20
    public void pruneRidePoints() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            long lastStamp = 0;
            // The same 20th-newest cutoff as pruneProviderCalls, applied to the timestamp that add
            // and update set.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_RIDEPOINT + " ORDER BY timestamp  DESC LIMIT 1 OFFSET 19", null);

            if (cursor.moveToFirst()) {
                lastStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            }
            cursor.close();

            if (lastStamp != 0) {
                db.delete(TABLE_RIDEPOINT, "timestamp<" + Long.toString(lastStamp), null);
            }
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    /**
     * Keeps at most 50 providers but never deletes favorites. For example, with 53 stored it
     * deletes the 3 oldest non-favorites, skipping favorites and moving on to newer ones. With 50
     * or fewer, removeCount is zero or below and the loop breaks at once. When too few
     * non-favorites exist, more than 50 remain.
     */
    public void pruneStoredProvider() {
        List<Long> companyIds = getAllStoredProviderIds();
        int removeCount = companyIds.size() - 50; // keep 50 companies max
        int removedSoFar = 0;

        for (int i = 0; i < companyIds.size(); i++) {
            if (removedSoFar >= removeCount) {
                break;
            }
            long companyID = companyIds.get(i);
            boolean companyIsFavorite = isFavorite(companyID);
            if (!companyIsFavorite) {
                deleteStoredProvider(companyID);
                removedSoFar += 1;
            }
        }
    }

    public void removeFavorite(long id) {

        try {

            SQLiteDatabase db = getWritableDatabase();

            ContentValues initialValues = new ContentValues();
            initialValues.put(StoredProviderCall.DB_PROVIDERID, id);

            // Deletes every favorite row for the id, so any duplicate rows go as well.
            db.delete(TABLE_FAVORITES, StoredProviderCall.DB_PROVIDERID + "=" + id, null);

        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void storeGlobals(Globals globals) {

    }

    /**
     * Merges repeat calls. If the newest stored call to the same provider is less than 15 minutes
     * (900000 ms) older, callInfo takes that row's id and overwrites it; otherwise a new row is
     * added. For example, calls 10 minutes apart differ by 600000 and update the row, while calls
     * 20 minutes apart add a new one. callInfo.mId is changed in the update case.
     */
    public void updateOrAddCall(StoredProviderCall callInfo) {
        StoredProviderCall recentCall = getRecentCallTo(callInfo.mProviderId);
        if (recentCall != null && (callInfo.mTimestamp - recentCall.mTimestamp) < 15 * 60 * 1000) {
            callInfo.mId = recentCall.mId;
            updateProviderCall(callInfo);
        }
        else {
            addProviderCall(callInfo);
        }
    }

    public void updateOrAddProvider(Provider provider) {
        // Existence is decided by provider id, matching the UNIQUE constraint on that column.
        if (getProvider(provider.mId) != null) {
            updateProvider(provider);
        }
        else {
            addProvider(provider);
        }
    }

    public void updateOrAddRidePoint(RidePoint pt) {
        long id = getRidePointId(pt);
        // getRidePointId returns -1 when no row matches the stringified point, so any id of 0 or
        // more means a match was found.
        if (id >= 0) {
            updateRidePoint(id, pt);
        }
        else {
            addRidePoint(pt);
        }
    }

    public void updateProvider(Provider provider) {
        ContentValues initialValues = provider.toContentValues();
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.update(TABLE_PROVIDER, initialValues, Provider.DB_ID + "=" + provider.mId, null);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void updateProviderCall(StoredProviderCall callInfo) {
        ContentValues initialValues = callInfo.toContentValues();
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.update(TABLE_PROVIDERCALLS, initialValues, StoredProviderCall.DB_ID + "=" + callInfo.mId, null);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    public void updateRidePoint(long id, RidePoint pt) {
        ContentValues initialValues = pt.toContentValues();
        // Refreshing the timestamp on update moves a reused ride point to the newest position, so
        // it survives pruning and heads getRecentRidePoints.
        initialValues.put("timestamp", System.currentTimeMillis());

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.update(TABLE_RIDEPOINT, initialValues, "id=" + id, null);
        }
        catch (SQLException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    /**
     * Creates the schema on first open and rebuilds it on upgrade; SQLiteOpenHelper decides which
     * of the two callbacks runs by comparing the stored version with DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // The call id is declared INTEGER PRIMARY KEY, which makes it an alias for the
                // rowid, so SQLite assigns it when an insert omits it. The destination columns
                // default to NULL because a call may have no destination.
                db.execSQL("CREATE TABLE " + TABLE_PROVIDERCALLS + " (" + StoredProviderCall.DB_ID + " INTEGER NOT NULL PRIMARY KEY, "
                        + StoredProviderCall.DB_PROVIDERID + " INTEGER NOT NULL DEFAULT 0," + StoredProviderCall.DB_PROVIDERNAME
                        + " varchar(64) NOT NULL DEFAULT ''," + StoredProviderCall.DB_PROVIDERNUMBER + " varchar(64) NOT NULL DEFAULT '',"
                        + StoredProviderCall.DB_FROMLAT + " double NOT NULL DEFAULT 0.0," + StoredProviderCall.DB_FROMLON
                        + " double NOT NULL DEFAULT 0.0," + StoredProviderCall.DB_FROMTEXT + " text NOT NULL DEFAULT ''," + StoredProviderCall.DB_TOLAT
                        + " double DEFAULT NULL," + StoredProviderCall.DB_TOLON + " double DEFAULT NULL," + StoredProviderCall.DB_TOTEXT
                        + " text DEFAULT NULL," + StoredProviderCall.DB_LOCALTIMSTAMP + " datetime NOT NULL" + ");");

                // The provider id is UNIQUE rather than a primary key, so the table keeps a
                // separate rowid, which getAllStoredProviderIds orders by.
                db.execSQL("CREATE TABLE " + TABLE_PROVIDER + " (" + Provider.DB_ID + " INTEGER NOT NULL UNIQUE, " + Provider.DB_NUMBER
                        + " varchar(64) NOT NULL DEFAULT ''," + Provider.DB_JSON + " text NOT NULL DEFAULT '',"
                        + Provider.DB_TIMESTAMP + " INTEGER NOT NULL" + ");");

                // Favorites store only a provider id with no uniqueness constraint, so duplicates
                // are kept out only by the check in addFavorite.
                db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (" + StoredProviderCall.DB_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                        StoredProviderCall.DB_PROVIDERID + " INTEGER NOT NULL DEFAULT 0"
                        + ");");

                // The name column holds the stringified ride point used for lookups, and timestamp
                // is NOT NULL, which is why both add and update always set it.
                String createRidePoint = "CREATE TABLE " + TABLE_RIDEPOINT + " (" + "id INTEGER NOT NULL PRIMARY KEY, " + "type integer DEFAULT 0,"
                        + "location_type integer DEFAULT 0," + "name text NOT NULL DEFAULT '',"
                        + "json text NOT NULL DEFAULT '',"
                        + "timestamp INTEGER NOT NULL" + ");";
                db.execSQL(createRidePoint);
            }
            catch (SQLException ex) {
                // If one CREATE fails, the later tables are not created and the error is only
                // logged.
                Log.w(TAG, ex.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

                // Drops every table, including the globals and favourites tables that onCreate
                // does not create, so no old data survives an upgrade.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROVIDERCALLS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROVIDER);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_RIDEPOINT);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_GLOBALS);
                db.execSQL("DROP TABLE IF EXISTS " + "favourites");
            }
            catch (SQLException ex) {
                Log.w(TAG, ex.getMessage());
            }
            // Runs outside the try block, so the tables are recreated even if one of the drops
            // fails.
            onCreate(db);
        }
    }
}
