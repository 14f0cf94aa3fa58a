/*
 * Feeds location fixes for one technician id into a motion check and passes the fixes it accepts
 * to NativeLocationReporter. start registers GPS and network updates on the main looper,
 * onLocationChanged filters each fix, and stop unregisters and resets the motion state; owner is
 * both the current id and the on/off flag.
 */
package cn.torrebex.technician.trajectory;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/** Listens for location updates and reports moving fixes for the current owner. */
final class IdleLocationMonitor implements LocationListener {
	private final Context context;
	private final LocationManager manager;
	private final TrajectoryMotionPolicy motion = new TrajectoryMotionPolicy();
	private String owner;
	
	IdleLocationMonitor(final Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	void start(final String technicianId) {
		// Calling start again with the same id keeps the existing registration and motion state; a
		// different id first tears down the old one.
		if (technicianId.equals(owner)) return;
		stop();
		owner = technicianId;
		try {
			for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (manager.isProviderEnabled(provider)) {
					// Fixes are requested every 10,000 ms with no minimum distance, so movement
					// filtering is left to the motion check.
					manager.requestLocationUpdates(provider, 10_000, 0, this, Looper.getMainLooper());
				}
			}
		} catch (SecurityException unavailable) {
			stop();
		}
	}
	
	void stop() {
		owner = null;
		motion.reset();
		try {
			manager.removeUpdates(this);
		} catch (SecurityException ignored) {
		}
	}
	
	@Override
	public void onLocationChanged(final Location location) {
		if (owner == null || !location.hasAccuracy()) return;
		if (motion.moving(location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getTime())) {
			NativeLocationReporter.report(context, owner, location);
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
}
