/*
 * Runs as a foreground service while a technician's order is in a trackable status, collecting
 * location fixes, passing moving ones to NativeLocationReporter and appending them to a local
 * store that is uploaded in the background. Start intents, or the stored active order after a
 * sticky restart, decide which order is tracked. GPS and network fixes arrive on the main looper,
 * while a 30-second handler loop and a 100-point threshold queue uploads on a single worker
 * thread, and a failed upload falls back to a scheduled job. Stopping clears the active order,
 * flushes, and removes the notification.
 */
package cn.torrebex.technician.trajectory;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.torrebex.technician.MainActivity;
import cn.torrebex.technician.R;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TechnicianTrajectoryForegroundService extends Service implements LocationListener {
	static final String ACTION_START = "cn.torrebex.technician.trajectory.START";
	static final String ACTION_STOP = "cn.torrebex.technician.trajectory.STOP";
	static final String EXTRA_TECHNICIAN_ID = "technician_id";
	static final String EXTRA_ORDER_NO = "order_no";
	static final String EXTRA_ORDER_STATUS = "order_status";
	private static final String TAG = "TechnicianTrajectory";
	private static final String CHANNEL = "service-trajectory";
	private static final int NOTIFICATION_ID = 7202;
	private static final long CAPTURE_INTERVAL_MS = 10_000;
	private static final long FLUSH_INTERVAL_MS = 30_000;
	/**
	 * Only these statuses start or keep tracking; activeFrom and onLocationChanged both check
	 * against them.
	 */
	private static final Set<String> TRACKABLE_STATUSES = Set.of("ACCEPTED", "DEPARTED", "ARRIVED");
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService uploads = Executors.newSingleThreadExecutor();
	private final TrajectoryMotionPolicy motionPolicy = new TrajectoryMotionPolicy();
	private LocationManager locationManager;
	private TrajectoryStore store;
	/**
	 * True only between a successful registration in startTracking and the next
	 * stopLocationUpdates; onStartCommand uses it to register again for the same order after
	 * updates were dropped.
	 */
	private boolean tracking;
	/**
	 * A loop that reschedules itself: each run queues an upload and posts itself again 30,000 ms
	 * later, until its callbacks are removed.
	 */
	private final Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			flushPending();
			handler.postDelayed(this, FLUSH_INTERVAL_MS);
		}
	};
	
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		store = new TrajectoryStore(this);
		createNotificationChannel();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			stopTracking();
			return START_NOT_STICKY;
		}
		
		final TrajectoryStore.ActiveOrder active = activeFrom(intent);
		if (active == null) {
			store.clearActive();
			// A start through startForegroundService must reach startForeground even when it
			// ends at once, or the system crashes the app.
			startForeground(NOTIFICATION_ID, notification());
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
			return START_NOT_STICKY;
		}
		
		final TrajectoryStore.ActiveOrder previous = store.active();
		// The same technician and order number mean the current registration can be kept unless
		// tracking has lapsed; a status change alone does not register again.
		final boolean sameOrder = previous != null && previous.technicianId().equals(active.technicianId())
				&& previous.orderNo().equals(active.orderNo());
		store.activate(active.technicianId(), active.orderNo(), active.orderStatus());
		startForeground(NOTIFICATION_ID, notification());
		if (!sameOrder || !tracking) startTracking();
		
		// Removing before posting keeps a single flush loop however many start intents arrive, and
		// it also flushes once right away.
		handler.removeCallbacks(flushTask);
		handler.post(flushTask);
		// START_STICKY lets the system restart the service with a null intent, which activeFrom
		// resolves from the stored order.
		return START_STICKY;
	}
	
	@Override
	public void onLocationChanged(final Location location) {
		final TrajectoryStore.ActiveOrder active = store.active();
		if (active == null || location == null) return;
		if (!TRACKABLE_STATUSES.contains(active.orderStatus())) {
			stopTracking();
			return;
		}
		if (!location.hasAccuracy()) return;
		// A fix with no timestamp falls back to the current clock, so the motion check still gets
		// a usable time.
		final long capturedAt = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
		if (!motionPolicy.moving(location.getLongitude(), location.getLatitude(), location.getAccuracy(), capturedAt)) return;
		NativeLocationReporter.report(this, active.technicianId(), location);
		if (store.append(active, location, location.getLongitude(), location.getLatitude())
				&& store.pendingCount(active.technicianId()) >= 100) {
			flushPending();
		}
	}
	
	@Override
	public void onProviderEnabled(final String provider) {
	}
	
	@Override
	public void onProviderDisabled(final String provider) {
	}
	
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}
	
	@Override
	public void onDestroy() {
		// Updates stop and the loop is removed before the final flush; shutdown still lets that
		// queued upload run but accepts no new ones.
		stopLocationUpdates();
		handler.removeCallbacks(flushTask);
		flushPending();
		uploads.shutdown();
		super.onDestroy();
	}
	
	@SuppressWarnings("MissingPermission")
	private void startTracking() {
		if (!hasLocationPermission()) {
			Log.w(TAG, "Location permission missing; trajectory service stopped");
			stopSelf();
			return;
		}
		// Any earlier registration is removed and the motion state is reset, so a new order does
		// not inherit the previous order's last position.
		stopLocationUpdates();
		motionPolicy.reset();
		try {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						CAPTURE_INTERVAL_MS,
						0f,
						this,
						Looper.getMainLooper());
				// A cached GPS fix no older than 60,000 ms (10,000 × 6) is fed in at once, so the
				// first point need not wait for a fresh fix.
				final Location cached = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (cached != null
						&& System.currentTimeMillis() - cached.getTime() <= CAPTURE_INTERVAL_MS * 6) {
					onLocationChanged(cached);
				}
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						CAPTURE_INTERVAL_MS,
						0f,
						this,
						Looper.getMainLooper());
			}
			tracking = true;
		} catch (SecurityException failure) {
			Log.w(TAG, "Unable to start location updates", failure);
			// A refused registration leaves tracking false and stops the service, and the stored
			// order is left in place.
			stopSelf();
		}
	}
	
	private void stopTracking() {
		// The order is read before clearActive, so the upload job is scheduled only when an order
		// was actually active.
		final TrajectoryStore.ActiveOrder active = store.active();
		stopLocationUpdates();
		handler.removeCallbacks(flushTask);
		motionPolicy.reset();
		store.clearActive();
		flushPending();
		if (active != null) TrajectoryUploadJobService.enqueue(this);
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}
	
	private void stopLocationUpdates() {
		tracking = false;
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException ignored) {
			}
		}
	}
	
	private void flushPending() {
		uploads.execute(() -> {
			// A false result from the upload hands the remaining work to the scheduled job.
			if (!TrajectoryUploader.flush(getApplicationContext())) {
				TrajectoryUploadJobService.enqueue(getApplicationContext());
			}
		});
	}
	
	private TrajectoryStore.ActiveOrder activeFrom(final Intent intent) {
		if (intent != null) {
			final String technicianId = intent.getStringExtra(EXTRA_TECHNICIAN_ID);
			final String orderNo = intent.getStringExtra(EXTRA_ORDER_NO);
			final String status = intent.getStringExtra(EXTRA_ORDER_STATUS);
			// An intent needs a non-blank technician id and order number, or else the stored order
			// is used if it is still trackable. A blank status defaults to ACCEPTED and ' departed
			// ' becomes DEPARTED, while a status such as COMPLETED yields null, which makes
			// onStartCommand clear the store and stop.
			if (technicianId != null && !technicianId.trim().isEmpty()
					&& orderNo != null && !orderNo.trim().isEmpty()) {
				final String normalizedStatus = status == null || status.trim().isEmpty()
						? "ACCEPTED" : status.trim().toUpperCase(Locale.ROOT);
				return TRACKABLE_STATUSES.contains(normalizedStatus)
						? new TrajectoryStore.ActiveOrder(technicianId, orderNo, normalizedStatus) : null;
			}
		}
		final TrajectoryStore.ActiveOrder stored = store.active();
		return stored != null && TRACKABLE_STATUSES.contains(stored.orderStatus()) ? stored : null;
	}
	
	private boolean hasLocationPermission() {
		// Either fine or coarse location permission is enough to start tracking.
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}
	
	private Notification notification() {
		final PendingIntent open = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("服务轨迹记录中")
				.setContentText("正在记录当前履约订单的位置轨迹")
				.setContentIntent(open)
				.setOngoing(true)
				.setSilent(true)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.build();
	}
	
	private void createNotificationChannel() {
		// Notification channels exist only from API 26, so older versions skip this and rely on
		// the builder's priority.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		final NotificationChannel channel = new NotificationChannel(
				CHANNEL, "服务轨迹", NotificationManager.IMPORTANCE_LOW);
		channel.setDescription("接单后持续记录履约轨迹");
		channel.setSound(null, null);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
	}
	
	static void start(final Context context, final String technicianId, final String orderNo, final String orderStatus) {
		ContextCompat.startForegroundService(context, new Intent(context, TechnicianTrajectoryForegroundService.class)
				.setAction(ACTION_START)
				.putExtra(EXTRA_TECHNICIAN_ID, technicianId)
				.putExtra(EXTRA_ORDER_NO, orderNo)
				.putExtra(EXTRA_ORDER_STATUS, orderStatus));
	}
	
	static void stop(final Context context) {
		context.stopService(new Intent(context, TechnicianTrajectoryForegroundService.class));
		// stopService reaches onDestroy but not stopTracking, so the stored order is cleared here;
		// otherwise a later start without extras would resume it from the store.
		new TrajectoryStore(context).clearActive();
	}
}
