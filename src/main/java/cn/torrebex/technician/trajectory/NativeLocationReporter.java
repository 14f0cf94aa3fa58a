/*
 * Posts a single live device location to the backend as JSON on one shared background thread, and
 * drops any report that arrives while an earlier one is still in flight. Before sending, it checks
 * that the stored login config belongs to the same technician, that the fix is fresh, and that the
 * send interval has passed, using a timestamp kept in SharedPreferences. Non-2xx responses and
 * exceptions are logged through TechnicianTrajectoryDiagnostics.
 */
package cn.torrebex.technician.trajectory;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NativeLocationReporter {
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  /**
   * Is true from the moment a report is accepted until its worker task finishes, including every
   * early return, because the finally block resets it.
   */
  private static final AtomicBoolean BUSY = new AtomicBoolean();

  private NativeLocationReporter() {}

  static void report(Context context, String technicianId, Location location) {
    // Reports are dropped, not queued: if another report is pending or running, this call does
    // nothing.
    if (!BUSY.compareAndSet(false, true)) return;
    Context appContext = context.getApplicationContext();
    // The copy lets the caller keep changing its Location while the worker reads the snapshot.
    Location snapshot = new Location(location);
    WORKER.execute(() -> {
      HttpURLConnection connection = null;
      try {
        TrajectoryAuthStore.Config config = TrajectoryAuthStore.load(appContext);
        if (config == null || !technicianId.equals(config.technicianId())) return;
        long now = System.currentTimeMillis();
        // The fix must be under 30 s old and no more than 5 s in the future. For example, with now
        // = 100000, a fix at 65000 (35000 old) is dropped, and so is one at 106000.
        if (snapshot.getTime() <= 0 || now - snapshot.getTime() > 30_000L
            || snapshot.getTime() > now + 5_000L) return;
        SharedPreferences rate = appContext.getSharedPreferences(
            "technician_realtime_rate", Context.MODE_PRIVATE);
        String owner = rate.getString("owner", "");
        if (!TrajectoryMotionPolicy.intervalElapsed(
            technicianId.equals(owner) ? rate.getLong("sent_at", 0L) : 0L, now)) {
          return;
        }
        // The send time is committed synchronously before the request, so a failed attempt still
        // counts against the interval.
        rate.edit().putString("owner", technicianId).putLong("sent_at", now).commit();

        connection = (HttpURLConnection) new URL(
            config.apiBaseUrl() + "/api/technician/v1/location/android-reports").openConnection();
        // A 3xx response is returned as it is. It is logged as a failure below, and its body is
        // read through getInputStream.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + config.accessToken());
        connection.setRequestProperty("X-Client-Type", "TECHNICIAN_APP");
        String requestId = UUID.randomUUID().toString();
        connection.setRequestProperty("X-Request-Id", requestId);
        connection.setRequestProperty("X-Trace-Id", requestId);
        // The request and trace IDs share one UUID, while the idempotency key is a separate random
        // UUID for each attempt.
        connection.setRequestProperty("X-Idempotency-Key", UUID.randomUUID().toString());
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        byte[] payload = new JSONObject()
            .put("longitude", snapshot.getLongitude())
            .put("latitude", snapshot.getLatitude())
            .put("coordinateSystem", "WGS84")
            .put("accuracyMeter", snapshot.getAccuracy())
            .put("triggerMode", "ANDROID_MOVING")
            .put("recordedAt", utcTime(snapshot.getTime()))
            .toString()
            .getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header for the exact payload size.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(payload);
        }
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
          TechnicianTrajectoryDiagnostics.event(appContext, "ANDROID_HOT_LOCATION_FAILED",
              "后台实时位置上报失败，HTTP " + responseCode);
        }
        // Bodies of 4xx and 5xx responses come from getErrorStream, which can return null, hence
        // the check below.
        InputStream response = responseCode < 400
            ? connection.getInputStream()
            : connection.getErrorStream();
        if (response != null) {
          byte[] buffer = new byte[1024];
          int read;
          int total = 0;
          try (InputStream input = response) {
            // The body is read and discarded, up to 16 KiB. After 15360 bytes, the next read asks
            // for at most 1024, so the total never passes the cap.
            while (total < 16 * 1024 && (read = input.read(buffer, 0,
                Math.min(buffer.length, 16 * 1024 - total))) != -1) {
              total += read;
            }
          }
        }
      } catch (Exception ignored) {
        TechnicianTrajectoryDiagnostics.event(appContext, "ANDROID_HOT_LOCATION_FAILED",
            "后台实时位置网络上报失败");
      } finally {
        if (connection != null) connection.disconnect();
        BUSY.set(false);
      }
    });
  }

  private static String utcTime(long millis) {
    // A new formatter is made for each call because SimpleDateFormat is not thread-safe. The
    // output is UTC with milliseconds and a literal Z.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }
}
