/*
 * Keeps an on-device SQLite queue of technician location points and a small amount of order state
 * in SharedPreferences. append throttles each fix and then inserts it tagged WGS84, batch reads
 * the oldest WGS84 rows of a technician by row id, and delete removes rows by id once the caller
 * has dealt with them. pendingCount and legacyCount split a technician's rows by coordinate
 * system. One preferences file holds the current technician and order for activate, active and
 * clearActive, and a second file remembers the time of the last inserted point. Every method
 * except the open-helper callbacks is synchronized on the store.
 */
package cn.torrebex.technician.trajectory;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

final class TrajectoryStore extends SQLiteOpenHelper {
    private static final String DATABASE = "technician_trajectory.db";
    /**
     * Version 2 added coordinate_system, so onUpgrade adds that column to databases created at
     * version 1.
     */
    private static final int VERSION = 2;
    private static final String STATE_PREFERENCES = "technician_trajectory_state";
    private static final String RATE_PREFERENCES = "technician_trajectory_rate";
    private final Context context;

    TrajectoryStore(Context context) {
        super(context.getApplicationContext(), DATABASE, null, VERSION);
        // Keeping only the application context stops the store from holding a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("""
                CREATE TABLE trajectory_point (
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  technician_id TEXT NOT NULL,
                  order_no TEXT NOT NULL,
                  client_point_no TEXT NOT NULL UNIQUE,
                  longitude REAL NOT NULL,
                  latitude REAL NOT NULL,
                  coordinate_system TEXT NOT NULL DEFAULT 'WGS84',
                  accuracy_meter REAL,
                  recorded_at TEXT NOT NULL,
                  recorded_at_epoch INTEGER NOT NULL
                )
                """);
        // Serves batch and pendingCount, which filter by technician and order or count by row id.
        db.execSQL("CREATE INDEX idx_trajectory_pending ON trajectory_point(technician_id, id)");
        // Serves the latest-point lookup in append, which filters by technician and order and
        // sorts by time.
        db.execSQL("CREATE INDEX idx_trajectory_order_time ON trajectory_point(technician_id, order_no, recorded_at_epoch)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int previousVersion, int currentVersion) {
        if (previousVersion < 2) {
            // Rows that predate the column get UNKNOWN_LEGACY, so the WGS84 filters leave them out
            // of batch and pendingCount, and legacyCount counts them instead.
            db.execSQL("ALTER TABLE trajectory_point ADD COLUMN coordinate_system TEXT NOT NULL DEFAULT 'UNKNOWN_LEGACY'");
        }
    }

    synchronized boolean append(ActiveOrder order, Location location, double longitude, double latitude) {
        // A fix with no time (0) falls back to the wall clock.
        long recordedAtMillis = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        SharedPreferences rate = context.getSharedPreferences(RATE_PREFERENCES, Context.MODE_PRIVATE);
        // The last recorded time is kept for one technician only; a different technician starts
        // from 0.
        long previousRecordedAt = order.technicianId().equals(rate.getString("technician_id", ""))
                ? rate.getLong("recorded_at", 0L)
                : 0L;
        if (!TrajectoryMotionPolicy.intervalElapsed(previousRecordedAt, recordedAtMillis)) return false;
        // Skip points recorded too soon after the last one, or nearly in place shortly after it.
        try (Cursor latest = getReadableDatabase().query("trajectory_point",
                new String[]{"latitude", "longitude", "recorded_at_epoch"}, "technician_id = ? AND order_no = ? AND coordinate_system = 'WGS84'",
                new String[]{order.technicianId(), order.orderNo()}, null, null, "recorded_at_epoch DESC", "1")) {
            if (latest.moveToFirst()) {
                float[] distance = new float[1];
                // distanceBetween takes latitude before longitude, which is why the query lists
                // latitude first.
                Location.distanceBetween(latest.getDouble(0), latest.getDouble(1), latitude, longitude, distance);
                // Say the latest point was at 100000 ms: a new point at 115000 is 15 s later and
                // is rejected. A negative gap, from an out-of-order timestamp, is also rejected.
                if (recordedAtMillis - latest.getLong(2) < 20_000L) return false;
                // A point at 125000 is 25 s later; it is rejected if it lies under 5 m away and
                // kept at 8 m.
                if (recordedAtMillis - latest.getLong(2) < 30_000L && distance[0] < 5.0f) return false;
            }
        }
        ContentValues values = new ContentValues();
        values.put("technician_id", order.technicianId());
        values.put("order_no", order.orderNo());
        // Dashless random UUID for the UNIQUE column; insertOrThrow throws if it ever collides.
        values.put("client_point_no", UUID.randomUUID().toString().replace("-", ""));
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("coordinate_system", "WGS84");
        if (location.hasAccuracy()) values.put("accuracy_meter", location.getAccuracy());
        values.put("recorded_at", isoInstant(recordedAtMillis));
        values.put("recorded_at_epoch", recordedAtMillis);
        boolean inserted = getWritableDatabase().insertOrThrow("trajectory_point", null, values) > 0L;
        if (inserted) {
            // The rate record moves forward only after a successful insert, and commit writes it
            // at once, so the next append reads the new time.
            rate.edit()
                    .putString("technician_id", order.technicianId())
                    .putLong("recorded_at", recordedAtMillis)
                    .commit();
        }
        return inserted;
    }

    /**
     * Returns up to limit of the technician's WGS84 rows, oldest row id first; accuracy is null
     * where the fix had none.
     */
    synchronized List<Point> batch(String technicianId, int limit) {
        List<Point> points = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("trajectory_point",
                new String[]{"id", "order_no", "client_point_no", "longitude", "latitude", "accuracy_meter", "recorded_at"},
                "technician_id = ? AND coordinate_system = 'WGS84'", new String[]{technicianId}, null, null, "id", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                points.add(new Point(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getDouble(3), cursor.getDouble(4),
                        cursor.isNull(5) ? null : cursor.getDouble(5),
                        cursor.getString(6)));
            }
        }
        return points;
    }

    /**
     * Removes the given row ids, e.g. [4, 9] becomes "id IN (?,?)" with arguments "4" and "9"; an
     * empty list never touches the database.
     */
    synchronized void delete(List<Long> ids) {
        if (ids.isEmpty()) return;
        StringBuilder where = new StringBuilder();
        String[] arguments = new String[ids.size()];
        for (int index = 0; index < ids.size(); index++) {
            if (index > 0) where.append(',');
            where.append('?');
            arguments[index] = String.valueOf(ids.get(index));
        }
        getWritableDatabase().delete("trajectory_point", "id IN (" + where + ")", arguments);
    }

    synchronized int pendingCount(String technicianId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM trajectory_point WHERE technician_id = ? AND coordinate_system = 'WGS84'",
                new String[]{technicianId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * apply saves in the background, so the new values are readable right away but reach disk
     * later.
     */
    synchronized void activate(String technicianId, String orderNo, String orderStatus) {
        state().edit()
                .putString("technician_id", technicianId)
                .putString("order_no", orderNo)
                .putString("order_status", orderStatus)
                .apply();
    }

    synchronized int legacyCount(String technicianId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM trajectory_point WHERE technician_id = ? AND coordinate_system <> 'WGS84'",
                new String[]{technicianId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    synchronized ActiveOrder active() {
        SharedPreferences preferences = state();
        String technicianId = preferences.getString("technician_id", "");
        String orderNo = preferences.getString("order_no", "");
        // A missing or blank technician or order means there is no active order; a missing status
        // defaults to ACCEPTED.
        if (technicianId.trim().isEmpty() || orderNo.trim().isEmpty()) return null;
        return new ActiveOrder(technicianId, orderNo, preferences.getString("order_status", "ACCEPTED"));
    }

    synchronized void clearActive() {
        // Clears only the active-order state; the last-point time used by append stays.
        state().edit().clear().apply();
    }

    private SharedPreferences state() {
        return context.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String isoInstant(long epochMillis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this static method is not synchronized. It formats UTC with milliseconds and a literal
        // Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /**
     * The technician, order and status kept in the state preferences, read back by active and
     * passed to append.
     */
    record ActiveOrder(String technicianId, String orderNo, String orderStatus) {
    }
    /**
     * One queued row as batch reads it; id is the local row id to pass to delete, and
     * clientPointNo is the unique per-point key.
     */
    record Point(long id, String orderNo, String clientPointNo, double longitude, double latitude,
                 Double accuracyMeter, String recordedAt) {
    }
}
