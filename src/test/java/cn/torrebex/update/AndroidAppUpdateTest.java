/*
 * Tests the app-update plugin against a local updates host that serves fixture APKs from
 * target/updates. It covers getInfo, downloads that follow a redirect and check the hash, refusals
 * of invalid and concurrent downloads, a ready state that survives an activity restart, and an
 * install that passes through the unknown-sources settings screen and the file provider. The host
 * and the trusted signer are set up before each activity starts and closed after each test.
 * release describes a served file by the bytes of a fixture, so the expected hash and size match
 * what the host sends.
 */
package cn.torrebex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import cn.torrebex.technician.WebLayer;

import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import devicepackages.DevicePackageManager;

import host.AppHost;
import updateshost.UpdatesHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.RecordingWebView.class, DevicePackageManager.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidAppUpdateTest {
	private static final File FIXTURES = new File("target/updates");
	private UpdatesHost host;
	private WebLayer web;

	@Before
	public void start() throws Exception {
		host = AppHost.updatesHost(FIXTURES);
		AppHost.trustUpdateSigner(FIXTURES);
		web = new WebLayer();
	}

	@After
	public void stopHost() {
		host.close();
	}

	@Test
	public void getInfoGivesTheVersionAndTheLauncherIcon() throws Exception {
		JSONObject info = WebLayer.data(web.call("AndroidAppUpdate", "getInfo", null));
		assertEquals("cn.torrebex.technician", info.getString("packageName"));
		assertEquals("1.0.0", info.getString("versionName"));
		assertEquals(1, info.getInt("versionCode"));
		String icon = info.getString("icon");
		String prefix = "data:image/png;base64,";
		assertTrue(icon.startsWith(prefix));
		// Decodes the base64 part after the data-URL prefix into an image.
		BufferedImage drawn = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(icon.substring(prefix.length()))));
		BufferedImage launcher = ImageIO.read(new File("src/main/res/mipmap-mdpi/ic_launcher.png"));
		assertEquals(128, drawn.getWidth());
		// The pixel at (64, 64) of the 128 px icon must match the centre of the mdpi launcher PNG
		// and be fully opaque (alpha 0xff).
		assertEquals(launcher.getRGB(launcher.getWidth() / 2, launcher.getHeight() / 2), drawn.getRGB(64, 64));
		assertEquals(0xff, drawn.getRGB(64, 64) >>> 24);
	}

	@Test
	public void downloadFollowsARedirectChecksTheApkAndStaysReadyAfterARestart() throws Exception {
		// latest.apk redirects to app-2.apk, and release describes latest.apk using app-2's bytes,
		// so the hash and size only match if the redirect is followed.
		host.redirect("/downloads/latest.apk", "/downloads/app-2.apk");
		// Posted and never awaited, so its id gathers every updateState event of the download.
		String listener = web.post("AndroidAppUpdate", "addListener", new JSObject().put("eventName", "updateState"));
		JSONObject state = WebLayer.data(web.call("AndroidAppUpdate", "download", release("latest.apk", "app-2.apk")));
		assertEquals("ready", state.getString("status"));
		assertEquals(2, state.getInt("readyVersionCode"));
		assertEquals(100, state.getInt("progress"));
		assertTrue(new File(web.activity.getFilesDir(), "app-updates/app-update.apk").isFile());
		List<JSONObject> events = web.answers(listener);
		assertEquals("downloading", WebLayer.data(events.get(0)).getString("status"));
		assertEquals("ready", WebLayer.data(events.get(events.size() - 1)).getString("status"));

		// Destroys the activity and builds a second WebLayer; the new activity must still report
		// the ready download as version 2.
		web.controller.pause().stop().destroy();
		JSONObject restored = WebLayer.data(new WebLayer().call("AndroidAppUpdate", "getState", null));
		assertEquals("ready", restored.getString("status"));
		assertEquals(2, restored.getInt("readyVersionCode"));
	}

	@Test
	public void downloadRefusesOtherReleasesABusyWorkerAndBadArchives() throws Exception {
		// The same release, offered from another host, is refused.
		JSObject otherHost = release("app-2.apk", "app-2.apk").put("url", "https://evil.example/downloads/app-2.apk");
		assertEquals("UPDATE_RELEASE_INVALID", WebLayer.errorCode(web.call("AndroidAppUpdate", "download", otherHost)));
		// A versionCode of 1 equals the installed version reported by getInfo, so this release is
		// refused as not newer.
		JSObject older = release("app-2.apk", "app-2.apk").put("versionCode", 1);
		assertEquals("UPDATE_RELEASE_INVALID", WebLayer.errorCode(web.call("AndroidAppUpdate", "download", older)));

		String first = web.post("AndroidAppUpdate", "download", release("app-2.apk", "app-2.apk"));
		// The first download is still running, so a second one is refused as busy; the first is
		// then awaited so it does not overlap the checks below.
		assertEquals("UPDATE_BUSY", WebLayer.errorCode(web.call("AndroidAppUpdate", "download", release("app-2.apk", "app-2.apk"))));
		WebLayer.data(web.waitFor(first, 20_000));

		// Sixty-four zeros can never be the fixture's hash, so the download fails on the hash
		// check.
		JSObject wrongHash = release("app-2.apk", "app-2.apk").put("sha256", "0".repeat(64));
		assertEquals("UPDATE_DOWNLOAD_FAILED", WebLayer.errorCode(web.call("AndroidAppUpdate", "download", wrongHash)));
		// This fixture is described by its own bytes, so hash and size match, and it must still
		// fail for some other reason.
		assertEquals("UPDATE_DOWNLOAD_FAILED", WebLayer.errorCode(web.call("AndroidAppUpdate", "download", release("foreign-2.apk", "foreign-2.apk"))));
		// After the failed downloads, the state must be error.
		assertEquals("error", WebLayer.data(web.call("AndroidAppUpdate", "getState", null)).getString("status"));
	}

	@Test
	public void installAsksForThePermissionThenOpensTheInstallerThroughTheFileProvider() throws Exception {
		JSObject version = new JSObject().put("versionCode", 2);
		assertEquals("UPDATE_NOT_READY", WebLayer.errorCode(web.call("AndroidAppUpdate", "install", version)));
		WebLayer.data(web.call("AndroidAppUpdate", "download", release("app-2.apk", "app-2.apk")));

		String asking = web.post("AndroidAppUpdate", "install", version);
		ShadowActivity.IntentForResult started = null;
		// Polls up to 2000 times, each waitFor idling the looper for about 10 ms, until the
		// settings screen appears as an activity started for a result.
		for (int tries = 0; started == null && tries < 2000; tries++) {
			web.waitFor(asking, 10);
			started = shadowOf(web.activity).getNextStartedActivityForResult();
		}
		Intent settings = started.intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:cn.torrebex.technician", settings.getDataString());
		// The permission is granted on the shadow package manager before the result is delivered,
		// so the check that runs on return sees it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(web.activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(WebLayer.data(web.waitFor(asking, 20_000)).getBoolean("permissionGranted"));

		assertTrue(WebLayer.data(web.call("AndroidAppUpdate", "install", version)).getBoolean("installerOpened"));
		Intent installer = shadowOf(web.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("content", installer.getData().getScheme());
		assertEquals("cn.torrebex.technician.fileprovider", installer.getData().getAuthority());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer must get a content URI from the app's file provider, the APK MIME type and
		// a read grant.
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		File apk = new File(web.activity.getFilesDir(), "app-updates/app-update.apk");
		byte[] changed = Files.readAllBytes(apk.toPath());
		// Flipping the lowest bit of the last byte changes the APK, so the next install must be
		// refused and the file must be deleted.
		changed[changed.length - 1] ^= 1;
		Files.write(apk.toPath(), changed);
		assertEquals("UPDATE_APK_INVALID", WebLayer.errorCode(web.call("AndroidAppUpdate", "install", version)));
		assertFalse(apk.exists());
	}

	/** The release of the served file, described by the bytes of the fixture it stands for. */
	private static JSObject release(String served, String fixture) throws Exception {
		byte[] apk = Files.readAllBytes(new File(FIXTURES, "www/downloads/" + fixture).toPath());
		// Version 2, named 1.1.0, always on the same updates host under the served name, with the
		// hex SHA-256 and the length of the fixture's bytes.
		return new JSObject().put("packageName", "cn.torrebex.technician").put("versionCode", 2)
			.put("versionName", "1.1.0").put("url", "https://updates.example/downloads/" + served)
			.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
			.put("sizeBytes", apk.length);
	}
}
