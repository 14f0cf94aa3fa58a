/*
 * Sends locally stored trajectory points to the technician API, one order's points per HTTP POST.
 * flush keeps going until the store is empty, a request is not accepted, or the saved auth config
 * changes. On each pass it takes up to 100 pending points for the technician and keeps those whose
 * order matches the first point's order. upload serializes them with body, reads the reply through
 * readResponse and maps it to an UploadResult. Accepted points, and points for orders the server
 * refuses, are deleted. Any other outcome records a diagnostic failure and stops the drain.
 */
package cn.torrebex.technician.trajectory;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrajectoryUploader {
    private static final String TAG = "TechnicianTrajectory";

    private TrajectoryUploader() {
    }

    /**
     * Returns true when no config is saved or the store runs empty, and false on a rejected
     * request, an exception, or a config change mid-drain. Being static synchronized, concurrent
     * calls in one process run one after another.
     */
    static synchronized boolean flush(Context context) {
        try {
            TrajectoryAuthStore.Config config = TrajectoryAuthStore.load(context);
            if (config == null) {
                return true;
            }
            TrajectoryStore store = new TrajectoryStore(context);
            // Re-reading the config each pass stops the drain after logout or token replacement;
            // the loop then exits and reaches the final return false.
            while (config.equals(TrajectoryAuthStore.load(context))) {
                List<TrajectoryStore.Point> points = store.batch(config.technicianId(), 100);
                if (points.isEmpty()) {
                    return true;
                }
                // Each request carries only the points of the first order in the batch.
                String orderNo = points.get(0).orderNo();
                // Example: a batch whose first point is for order A and which also holds order B
                // points sends only the A points now; the B points come back in a later batch.
                List<TrajectoryStore.Point> orderBatch = new ArrayList<>();
                for (TrajectoryStore.Point point : points) {
                    if (point.orderNo().equals(orderNo)) {
                        orderBatch.add(point);
                    }
                }
                UploadResult result = upload(config, orderNo, orderBatch);
                // ORDER_CLOSED also deletes the points, so they are never retried against an order
                // the server will not accept.
                if (result == UploadResult.SUCCESS || result == UploadResult.ORDER_CLOSED) {
                    List<Long> ids = new ArrayList<>();
                    for (TrajectoryStore.Point point : orderBatch) {
                        ids.add(point.id());
                    }
                    store.delete(ids);
                    if (result == UploadResult.SUCCESS) {
                        TechnicianTrajectoryDiagnostics.recovered(
                                context, store.pendingCount(config.technicianId())
                        );
                    }
                    continue;
                }
                TechnicianTrajectoryDiagnostics.failure(
                        context,
                        "后台履约轨迹上传失败",
                        store.pendingCount(config.technicianId())
                );
                // Clears stored auth only if it still equals this config, so a login that happened
                // during the request is kept.
                if (result == UploadResult.AUTH_EXPIRED) {
                    TrajectoryAuthStore.clearIfCurrent(context, config);
                }
                return false;
            }
        } catch (Exception ex) {
            Log.w(TAG, "Pending trajectory upload failed", ex);
            try {
                TrajectoryAuthStore.Config config = TrajectoryAuthStore.load(context);
                TechnicianTrajectoryDiagnostics.failure(
                        context,
                        "后台履约轨迹上传异常",
                        config == null ? 0 : new TrajectoryStore(context)
                                .pendingCount(config.technicianId())
                );
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    private static UploadResult upload(
            TrajectoryAuthStore.Config config,
            String orderNo,
            List<TrajectoryStore.Point> points
    ) throws Exception {
        URL url = new URL(
                config.apiBaseUrl()
                        + "/api/technician/v1/orders/"
                        + URLEncoder.encode(orderNo, "UTF-8")
                        + "/trajectory-points"
        );
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A 3xx reply is not followed; it reaches the response checks below as a non-2xx status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + config.accessToken());
        connection.setRequestProperty("X-Client-Type", "TECHNICIAN_APP");
        String requestId = UUID.randomUUID().toString();
        connection.setRequestProperty("X-Request-Id", requestId);
        connection.setRequestProperty("X-Trace-Id", requestId);
        // A new idempotency key is generated for every request, including a resend of points that
        // failed before.
        connection.setRequestProperty("X-Idempotency-Key", UUID.randomUUID().toString());
        byte[] body = body(points).getBytes(StandardCharsets.UTF_8);
        // Fixing the length up front sends the body with a Content-Length header instead of
        // buffering or chunking it.
        connection.setFixedLengthStreamingMode(body.length);
        int status;
        String response;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            status = connection.getResponseCode();
            response = readResponse(connection, status);
        } finally {
            connection.disconnect();
        }
        // Success needs both a 2xx status and a JSON code of "0"; a 2xx reply with any other code
        // falls through to the classification below.
        if (status >= 200 && status < 300
                && "0".equals(new JSONObject(response).optString("code"))) {
            return UploadResult.SUCCESS;
        }
        // An empty error body gives an empty code, so, for example, an HTTP 500 with no body
        // becomes RETRY.
        String businessCode = response.trim().isEmpty()
                ? ""
                : new JSONObject(response).optString("code");
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || businessCode.startsWith("AUTH_TOKEN_") || "UNAUTHORIZED".equals(businessCode)) {
            return UploadResult.AUTH_EXPIRED;
        }
        // The server no longer accepts points for this order; they are dropped locally.
        if ("STATE_CONFLICT".equals(businessCode) || "DATA_NOT_FOUND".equals(businessCode)
                || "PERM_DATA_SCOPE_DENIED".equals(businessCode)) {
            return UploadResult.ORDER_CLOSED;
        }
        // Unrecognised rejections leave the points stored for the next flush.
        Log.w(TAG, "Trajectory upload rejected: HTTP " + status + " code=" + businessCode);
        return UploadResult.RETRY;
    }

    private static String body(List<TrajectoryStore.Point> points) throws Exception {
        JSONArray array = new JSONArray();
        for (TrajectoryStore.Point point : points) {
            JSONObject item = new JSONObject();
            item.put("clientPointNo", point.clientPointNo());
            item.put("longitude", point.longitude());
            item.put("latitude", point.latitude());
            item.put("coordinateSystem", "WGS84");
            // accuracyMeter is omitted from the JSON when unknown rather than sent as null.
            if (point.accuracyMeter() != null) {
                item.put("accuracyMeter", point.accuracyMeter());
            }
            item.put("recordedAt", point.recordedAt());
            array.put(item);
        }
        return new JSONObject().put("points", array).toString();
    }

    private static String readResponse(HttpURLConnection connection, int status) throws IOException {
        // Statuses 200 to 399 come from the normal stream and all others from the error stream,
        // which may be null when the server sends no body.
        InputStream input = status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
        if (input == null) {
            return "";
        }
        try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            int read;
            while ((read = source.read(data)) != -1) {
                buffer.write(data, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Outcome of one upload request, which tells flush whether to delete the sent points, clear
     * auth, or stop and retry later.
     */
    private enum UploadResult {
        SUCCESS,
        AUTH_EXPIRED,
        ORDER_CLOSED,
        RETRY,
    }
}
