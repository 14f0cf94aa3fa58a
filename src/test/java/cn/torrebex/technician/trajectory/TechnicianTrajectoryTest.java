/*
 * Tests the trajectory plugin end to end against a local TechnicianApiServer. configure stores the
 * credentials. start and startIdle consume simulated GPS fixes from the shadow LocationManager.
 * The foreground service and the upload job send stored points to the server, and flush,
 * drainDiagnostics and stop report back through the bridge. Every test starts with the keystore
 * provider installed, a fresh server, GPS enabled and a new activity. Points enter the store
 * either through simulated fixes or directly through append, and background uploads are awaited by
 * polling with waitUntil.
 */
package cn.torrebex.technician.trajectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import cn.torrebex.technician.WebLayer;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLocationManager;

import technicianapi.TechnicianApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.RecordingWebView.class)
public class TechnicianTrajectoryTest {
	private static final String TOKEN = "token-of-t1";
	private TechnicianApiServer api;
	private Application app;
	private ShadowLocationManager locations;
	private WebLayer web;

	@Before
	public void start() throws Exception {
		// Must run before the activity starts, because configure needs the "AndroidKeyStore"
		// provider; the test that removes the provider shows configure fails without it. install
		// adds the provider only once per JVM.
		AndroidKeyStoreProvider.install();
		// Port 0 lets the server choose a free port; baseUrl() gives the address it chose.
		api = new TechnicianApiServer(0, TOKEN);
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		web = new WebLayer();
	}

	@After
	public void stopServer() {
		// Closing releases the port, because each test starts its own server.
		api.close();
	}

	@Test
	public void configureSavesTheEncryptedAuthAndEnqueuesTheUpload() {
		WebLayer.data(configure(TOKEN));
		String stored = app.getSharedPreferences("technician_trajectory_auth", Context.MODE_PRIVATE)
			.getString("access_token", "");
		assertFalse(stored.isEmpty());
		// The saved preference must differ from the plain token, yet TrajectoryAuthStore.load
		// returns the plain token, so the value is stored transformed.
		assertNotEquals(TOKEN, stored);
		// configure sends the base URL with a trailing slash, but the loaded Config holds the URL
		// without it, so the slash is expected to be trimmed.
		assertEquals(new TrajectoryAuthStore.Config("T1", api.baseUrl(), TOKEN), TrajectoryAuthStore.load(app));
		// Configuring must leave a pending job with id 7203 in the JobScheduler.
		assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(7203));

		// A technician id made only of spaces is refused as invalid.
		JSObject blank = new JSObject().put("technicianId", " ").put("apiBaseUrl", api.baseUrl()).put("accessToken", TOKEN);
		assertEquals("TRAJECTORY_CONFIG_INVALID", WebLayer.errorCode(web.call("TechnicianTrajectory", "configure", blank)));
		java.security.Provider keystore = java.security.Security.getProvider("AndroidKeyStore");
		// Removing the provider makes configure fail. finally puts the same provider object back
		// so later tests in this JVM still find it.
		java.security.Security.removeProvider("AndroidKeyStore");
		try {
			assertEquals("TRAJECTORY_CONFIG_FAILED", WebLayer.errorCode(configure(TOKEN)));
		} finally {
			java.security.Security.addProvider(keystore);
		}
	}

	@Test
	public void startRecordsPointsOfTheOrderAndTheServiceFlushesThemOnItsTimer() {
		WebLayer.data(configure(TOKEN));
		assertEquals(0, new TrajectoryStore(app).pendingCount("T1"));
		grantLocation();
		// The status is sent padded and in lower case; the stored active order later reads
		// "DEPARTED", so it is trimmed and upper-cased.
		WebLayer.data(web.call("TechnicianTrajectory", "start", new JSObject().put("orderNo", "A-1").put("orderStatus", " departed ")));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TechnicianTrajectoryForegroundService.class.getName(), started.getComponent().getClassName());
		// Robolectric records started services without running them, so the test builds the
		// service from the recorded intent. It then runs onCreate and onStartCommand with flags 0
		// and start id 1.
		ServiceController<TechnicianTrajectoryForegroundService> service =
			Robolectric.buildService(TechnicianTrajectoryForegroundService.class, started).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		feedMovingFixes();
		// The flush posted at start runs on the service's upload thread and may already take the point.
		waitUntil(() -> new TrajectoryStore(app).pendingCount("T1") == 1 || api.points("A-1").size() == 1);

		// Advancing the main looper's clock by 30 s fires the service's timed flush, after which
		// the point must reach the server and leave the store.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitUntil(() -> api.points("A-1").size() == 1);
		waitUntil(() -> new TrajectoryStore(app).pendingCount("T1") == 0);
		assertEquals("DEPARTED", new TrajectoryStore(app).active().orderStatus());

		// A status outside the trackable set still reaches startForeground before the service stops.
		WebLayer.data(web.call("TechnicianTrajectory", "start", new JSObject().put("orderNo", "A-1").put("orderStatus", "COMPLETED")));
		TechnicianTrajectoryForegroundService ended = Robolectric.buildService(TechnicianTrajectoryForegroundService.class,
			shadowOf(app).getNextStartedService()).create().startCommand(0, 2).get();
		// The service must still post its notification under id 7202 before ending.
		assertEquals(7202, shadowOf(ended).getLastForegroundNotificationId());
		// A non-trackable status must end both the foreground state and the service, and must
		// clear the active order.
		assertTrue(shadowOf(ended).isForegroundStopped() && shadowOf(ended).isStoppedBySelf());
		assertNull(new TrajectoryStore(app).active());
	}

	@Test
	public void startRejectsWithoutConfigOrPermission() {
		grantLocation();
		JSObject order = new JSObject().put("orderNo", "A-1");
		// Permission is granted here, yet start is refused because nothing has been configured
		// yet.
		assertEquals("TRAJECTORY_CONFIG_INVALID", WebLayer.errorCode(web.call("TechnicianTrajectory", "start", order)));

		WebLayer.data(configure(TOKEN));
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Uses post rather than call, because the answer only comes after the permission result is
		// fed back below.
		String callback = web.post("TechnicianTrajectory", "start", order);
		waitUntil(() -> shadowOf(web.activity).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
		// Delivers the dialog result to the activity the way the system would, with two denials
		// matching the two location permissions denied above.
		web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals("TRAJECTORY_PERMISSION_DENIED", WebLayer.errorCode(web.waitFor(callback, 20_000)));
		// A denied start must not start the foreground service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void idleMonitorReportsMovingFixesWhileInTheForegroundOnly() {
		WebLayer.data(configure(TOKEN));
		grantLocation();
		WebLayer.data(web.call("TechnicianTrajectory", "startIdle", null));
		feedMovingFixes();
		// Three fixes about 22 m apart must produce exactly one live report, tagged with the
		// moving trigger mode.
		waitUntil(() -> api.reports().size() == 1);
		assertEquals("ANDROID_MOVING", api.reports().get(0).optString("triggerMode"));

		// Pausing must remove every location listener, and resuming must register exactly one
		// again, so idle monitoring follows the activity's foreground state.
		web.controller.pause();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		web.controller.resume();
		assertEquals(1, locations.getLocationUpdateListeners().size());
	}

	@Test
	public void aRefusedLiveReportIsRecordedAsADiagnosticThatDrainEmpties() throws Exception {
		// The server does not accept this token, so the live report must be refused rather than
		// recorded.
		WebLayer.data(configure("stale-token"));
		grantLocation();
		WebLayer.data(web.call("TechnicianTrajectory", "startIdle", null));
		feedMovingFixes();
		// Polls until either the diagnostic appears or a report arrives; the assertion below then
		// rules out the report. Each drain empties the diagnostics, which is why clearDiagnostics
		// follows later.
		waitUntil(() -> TechnicianTrajectoryDiagnostics.drain(app).contains("ANDROID_HOT_LOCATION_FAILED")
			|| !api.reports().isEmpty());
		assertTrue(api.reports().isEmpty());

		append("A-1", 1);
		WebLayer.data(web.call("TechnicianTrajectory", "clearDiagnostics", null));
		// The server answers A-1 with 503, and the good token is restored, so the failure that
		// flush records comes from the server, not from the credentials.
		api.answer("A-1", 503, "SYSTEM_BUSY");
		WebLayer.data(configure(TOKEN));
		WebLayer.data(web.call("TechnicianTrajectory", "flush", null));
		String events = WebLayer.data(web.call("TechnicianTrajectory", "drainDiagnostics", null)).getString("eventsJson");
		assertTrue(events, events.contains("TRAJECTORY_UPLOAD_FAILED"));
		// A second drain returns "[]", showing that draining also empties the store.
		assertEquals("[]", WebLayer.data(web.call("TechnicianTrajectory", "drainDiagnostics", null)).getString("eventsJson"));
	}

	@Test
	public void stopStopsTrackingAndEitherClearsTheAuthOrFlushes() {
		WebLayer.data(configure(TOKEN));
		grantLocation();
		WebLayer.data(web.call("TechnicianTrajectory", "startIdle", null));
		append("A-1", 2);
		// With clearAuth false, stop must remove the location listener and stop the foreground
		// service, while the two stored points still reach the server.
		WebLayer.data(web.call("TechnicianTrajectory", "stop", new JSObject().put("clearAuth", false)));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertEquals(TechnicianTrajectoryForegroundService.class.getName(),
			shadowOf(app).getNextStoppedService().getComponent().getClassName());
		waitUntil(() -> api.points("A-1").size() == 2);

		WebLayer.data(web.call("TechnicianTrajectory", "stop", new JSObject().put("clearAuth", true)));
		// With clearAuth true, the saved configuration must be gone.
		assertNull(TrajectoryAuthStore.load(app));
	}

	@Test
	public void flushSendsEachOrderInBatchesOfAHundredAndCountsWhatIsLeft() throws Exception {
		WebLayer.data(configure(TOKEN));
		// The 101 points of A-1 take more than one batch of 100 (100 + 1). The counts must show
		// nothing left, and the server must hold all 101 points plus B-2's single point.
		append("A-1", 101);
		append("B-2", 1);
		JSONObject counts = WebLayer.data(web.call("TechnicianTrajectory", "flush", null));
		assertEquals(0, counts.getInt("pendingCount"));
		assertEquals(0, counts.getInt("legacyPointCount"));
		assertEquals(101, api.points("A-1").size());
		assertEquals(1, api.points("B-2").size());
	}

	@Test
	public void flushDropsPointsOfClosedOrdersKeepsOthersAndClearsARefusedToken() throws Exception {
		WebLayer.data(configure(TOKEN));
		// A 409 for A-1 and a 500 for B-2 give pendingCount 1: A-1's two points are dropped as
		// closed, and B-2's one point is kept.
		api.answer("A-1", 409, "STATE_CONFLICT");
		api.answer("B-2", 500, "SYSTEM_BUSY");
		append("A-1", 2);
		append("B-2", 1);
		assertEquals(1, WebLayer.data(web.call("TechnicianTrajectory", "flush", null)).getInt("pendingCount"));
		assertTrue(api.points("A-1").isEmpty());

		// With a refused token, flush clears the saved auth and reports 0 pending, yet the store
		// still holds B-2's point for T1.
		WebLayer.data(configure("stale-token"));
		assertEquals(0, WebLayer.data(web.call("TechnicianTrajectory", "flush", null)).getInt("pendingCount"));
		assertNull(TrajectoryAuthStore.load(app));
		assertEquals(1, new TrajectoryStore(app).pendingCount("T1"));
	}

	@Test
	public void theUploadJobFlushesAndAsksForARetryOnFailure() {
		WebLayer.data(configure(TOKEN));
		append("A-1", 1);
		// A successful run finishes without asking to be rescheduled.
		assertFalse(runJob().getIsRescheduleNeeded());
		assertEquals(1, api.points("A-1").size());

		api.answer("B-2", 500, "SYSTEM_BUSY");
		append("B-2", 1);
		// A 500 leaves the point unsent, so the job must finish asking for a reschedule.
		assertTrue(runJob().getIsRescheduleNeeded());
	}

	@Test
	public void upgradeFromVersionOneKeepsOldRowsAsLegacyPoints() throws Exception {
		// Writes a version-1 database with one T1/A-1 row before the app opens the file, so the
		// store meets an old schema on first use.
		app.getDatabasePath("technician_trajectory.db").getParentFile().mkdirs();
		try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("technician_trajectory.db"), null)) {
			old.execSQL("CREATE TABLE trajectory_point (id INTEGER PRIMARY KEY AUTOINCREMENT, technician_id TEXT NOT NULL,"
				+ " order_no TEXT NOT NULL, client_point_no TEXT NOT NULL UNIQUE, longitude REAL NOT NULL, latitude REAL NOT NULL,"
				+ " accuracy_meter REAL, recorded_at TEXT NOT NULL, recorded_at_epoch INTEGER NOT NULL)");
			old.execSQL("INSERT INTO trajectory_point (technician_id, order_no, client_point_no, longitude, latitude,"
				+ " recorded_at, recorded_at_epoch) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[]{"T1", "A-1", "old-1", 121.5, 31.2, "2026-01-01T00:00:00.000Z", 1L});
			old.setVersion(1);
		}
		WebLayer.data(configure(TOKEN));
		JSONObject counts = WebLayer.data(web.call("TechnicianTrajectory", "flush", null));
		// The old row is counted as legacy, not pending, and it is not uploaded.
		assertEquals(1, counts.getInt("legacyPointCount"));
		assertEquals(0, counts.getInt("pendingCount"));
		assertTrue(api.points("A-1").isEmpty());
	}

	private JSONObject configure(String token) {
		// Sends the base URL with a trailing slash, which the config test expects to be trimmed.
		return web.call("TechnicianTrajectory", "configure",
			new JSObject().put("technicianId", "T1").put("apiBaseUrl", api.baseUrl() + "/").put("accessToken", token));
	}

	private void grantLocation() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Three GPS fixes 10 s apart, about 22 m from each other, the last one 5 s old. */
	private void feedMovingFixes() {
		// Wall-clock times are now-25 s, now-15 s and now-5 s. The elapsed-realtime stamps of 10,
		// 20 and 30 s keep the same 10 s spacing on the other clock. A latitude step of 0.0002° is
		// about 22 m.
		long now = System.currentTimeMillis();
		for (int index = 0; index < 3; index++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(31.2 + index * 0.0002);
			fix.setLongitude(121.5);
			fix.setAccuracy(8f);
			fix.setTime(now - 25_000 + index * 10_000L);
			fix.setElapsedRealtimeNanos((index + 1) * 10_000_000_000L);
			locations.simulateLocation(fix);
			// Idling after each fix delivers it to the listeners before the next one arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Stores count points of orderNo through the store, 30 s and 22 m apart. */
	private void append(String orderNo, int count) {
		TrajectoryStore store = new TrajectoryStore(app);
		// The first time is 30 s after the value stored under recorded_at in
		// technician_trajectory_rate, or after 1_700_000_000_000 ms if none is stored. When a test
		// appends twice, the second run therefore starts later, provided the store saves its last
		// time there.
		long start = app.getSharedPreferences("technician_trajectory_rate", Context.MODE_PRIVATE)
			.getLong("recorded_at", 1_700_000_000_000L) + 30_000L;
		for (int index = 0; index < count; index++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setAccuracy(5f);
			fix.setTime(start + index * 30_000L);
			// Every append must be accepted; the points move 0.0002° north each, and the order
			// status is always "ACCEPTED".
			assertTrue(store.append(new TrajectoryStore.ActiveOrder("T1", orderNo, "ACCEPTED"), fix, 121.5, 31.2 + index * 0.0002));
		}
	}

	private ShadowJobService runJob() {
		TrajectoryUploadJobService job = Robolectric.buildService(TrajectoryUploadJobService.class).create().get();
		// onStartJob is called directly with null parameters. Returning true means the work
		// continues elsewhere, so the test waits for the job to report that it finished.
		assertTrue(job.onStartJob(null));
		ShadowJobService shadow = shadowOf(job);
		waitUntil(shadow::getIsJobFinished);
		return shadow;
	}

	/**
	 * Gives up after 20 s. Each round idles the main looper so that callbacks posted there run
	 * while background uploads proceed.
	 */
	private static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException error) {
				throw new AssertionError(error);
			}
		}
	}
}
