/*
 * Keeps a short log of native trajectory diagnostic events as a JSON array in SharedPreferences,
 * for the web layer to fetch. failure and recovered toggle a pending flag, so repeated upload
 * failures log one entry until a recovery logs one in turn. event throttles each code to one entry
 * per five minutes, and drain hands back the log and empties it. Every public method is
 * synchronized on the class, so the read-modify-write of the array does not interleave within the
 * process.
 */
package cn.torrebex.technician.trajectory;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class TechnicianTrajectoryDiagnostics {
  private static final String PREFERENCES = "technician_trajectory_diagnostics";
  private static final String EVENTS = "events";
  /**
   * Is set while an upload failure has been logged and no recovery has followed yet.
   */
  private static final String FAILURE_PENDING = "failure_pending";
  private TechnicianTrajectoryDiagnostics() {}

  static synchronized void failure(Context context, String message, int pendingCount) {
    SharedPreferences preferences = context.getSharedPreferences(
        PREFERENCES, Context.MODE_PRIVATE);
    if (preferences.getBoolean(FAILURE_PENDING, false)) return;
    append(preferences, "TRAJECTORY_UPLOAD_FAILED", "ERROR", message, pendingCount);
    preferences.edit().putBoolean(FAILURE_PENDING, true).apply();
  }

  static synchronized void recovered(Context context, int pendingCount) {
    SharedPreferences preferences = context.getSharedPreferences(
        PREFERENCES, Context.MODE_PRIVATE);
    // A recovery is logged only if a failure was logged first, so a normal successful upload adds
    // nothing.
    if (!preferences.getBoolean(FAILURE_PENDING, false)) return;
    append(preferences, "TRAJECTORY_UPLOAD_RECOVERED", "INFO",
        "后台履约轨迹补传已恢复", pendingCount);
    preferences.edit().putBoolean(FAILURE_PENDING, false).apply();
  }

  static synchronized void event(
      Context context, String code, String message) {
    SharedPreferences preferences = context.getSharedPreferences(
        PREFERENCES, Context.MODE_PRIVATE);
    String key = "last_event_" + code;
    long now = System.currentTimeMillis();
    // Throttles per code. For example, if the last entry was at 1000000 and now is 1200000, the
    // gap of 200000 is under 300000 and the event is dropped. A code never seen before reads 0 and
    // passes.
    if (now - preferences.getLong(key, 0L) < 300_000L) {
      return;
    }
    // The timestamp is stored before appending, so the window starts even if append later fails.
    preferences.edit().putLong(key, now).apply();
    append(preferences, code, "ERROR", message, 0);
  }

  static synchronized String drain(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(
        PREFERENCES, Context.MODE_PRIVATE);
    String current = preferences.getString(EVENTS, "[]");
    // apply updates the in-memory preferences at once, so an append that runs right after drain
    // starts from an empty array.
    preferences.edit().putString(EVENTS, "[]").apply();
    return current;
  }

  static synchronized void clear(Context context) {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(EVENTS, "[]").putBoolean(FAILURE_PENDING, false).apply();
  }

  private static void append(
      SharedPreferences preferences,
      String code,
      String level,
      String message,
      int pendingCount) {
    JSONArray events;
    try {
      // Stored text that fails to parse is replaced by an empty array, which drops the old events.
      events = new JSONArray(preferences.getString(EVENTS, "[]"));
    } catch (Exception ignored) {
      events = new JSONArray();
    }
    JSONObject event = new JSONObject();
    try {
      SimpleDateFormat formatter = new SimpleDateFormat(
          "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      event.put("occurredAt", formatter.format(new Date()));
      event.put("category", "native");
      event.put("code", code);
      event.put("level", level);
      event.put("message", message);
      event.put("route", "technician/trajectory");
      // Negative pending counts are recorded as 0.
      event.put("pendingCount", Math.max(0, pendingCount));
      event.put("platform", "ANDROID");
      event.put("clientType", "TECHNICIAN_APP");
      events.put(event);
    } catch (Exception ignored) {
      return;
    }
    while (events.length() > 20) events.remove(0);
    preferences.edit().putString(EVENTS, events.toString()).apply();
  }
}
