package cn.torrebex.technician.trajectory;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Detects sustained movement from a small window of recent location fixes.
 */
final class TrajectoryMotionPolicy {
    private static final double MOVEMENT_DISTANCE_METERS = 20.0;
    private static final long MOVEMENT_INTERVAL_MILLIS = 10_000L;
    private static final long STATIONARY_HEARTBEAT_INTERVAL_MILLIS = 20_000L;
    private static final double MAX_ACCURACY_METERS = 200.0;
    private static final int MOVEMENT_WINDOW_SAMPLES = 3;

    private final Deque<Sample> samples = new ArrayDeque<>();
    private long lastSampleAt;

    boolean moving(double longitude, double latitude, float accuracyMeters, long sampleAtMillis) {
        if (!Double.isFinite(longitude) || !Double.isFinite(latitude)) return false;
        if (Math.abs(longitude) > 180 || Math.abs(latitude) > 90) return false;
        // Fixes with invalid or poor accuracy are ignored.
        if (!Float.isFinite(accuracyMeters) || accuracyMeters < 0 || accuracyMeters > MAX_ACCURACY_METERS) {
            return false;
        }
        // Accepts at most one sample per 10 s. Duplicate and out-of-order timestamps are dropped.
        if (sampleAtMillis <= lastSampleAt || sampleAtMillis - lastSampleAt < MOVEMENT_INTERVAL_MILLIS) {
            return false;
        }
        lastSampleAt = sampleAtMillis;
        samples.addLast(new Sample(longitude, latitude));
        while (samples.size() > MOVEMENT_WINDOW_SAMPLES) samples.removeFirst();
        // Only a full window is classified; it counts as moving when any sample
        // lies far enough from the oldest one.
        if (samples.size() < MOVEMENT_WINDOW_SAMPLES) return false;
        // The baseline compared with itself gives 0, so it never triggers on its own.
        Sample baseline = samples.peekFirst();
        for (Sample sample : samples) {
            if (distance(baseline, sample) >= MOVEMENT_DISTANCE_METERS) return true;
        }
        return false;
    }

    /**
     * After reset, the next sample is accepted without waiting.
     */
    void reset() {
        samples.clear();
        lastSampleAt = 0;
    }

    /**
     * True for a valid sample when nothing was sent yet or the stationary
     * heartbeat interval has passed since the last send.
     */
    static boolean intervalElapsed(long lastSentAt, long sampledAt) {
        // A sampledAt of 0 or less is invalid. A lastSentAt of 0 means nothing was sent yet.
        if (sampledAt <= 0) return false;
        return lastSentAt == 0 || sampledAt - lastSentAt >= STATIONARY_HEARTBEAT_INTERVAL_MILLIS;
    }

    private static double distance(Sample first, Sample second) {
        double deltaLatitude = Math.toRadians(second.latitude - first.latitude);
        double deltaLongitude = Math.toRadians(second.longitude - first.longitude);
        double haversine = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
            + Math.cos(Math.toRadians(first.latitude))
            * Math.cos(Math.toRadians(second.latitude))
            * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        // Haversine distance with a 6,371 km Earth radius. min() keeps rounding from pushing asin
        // out of range. Example: 0.0002° of latitude is about 22 m, which counts as moving.
        return 2 * 6371000.0
            * Math.asin(Math.sqrt(Math.min(1.0, haversine)));
    }

    private record Sample(double longitude, double latitude) {}
}
