/*
 * Drives two plugins through the bridge the way the page would: deleting the app's temporary files
 * and opening a navigation link. Each test posts calls through a fresh WebLayer. It then checks
 * either the resolved data or the rejection code, or the activity intent that Robolectric's shadow
 * application recorded.
 */
package cn.torrebex.technician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.RecordingWebView.class)
public class FilesAndNavigationTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own activity and
	 * bridge.
	 */
	private final WebLayer web = new WebLayer();

	@Test
	public void deletesAPrivateTemporaryFileAlsoWhenAlreadyGone() throws Exception {
		File photo = new File(web.activity.getCacheDir(), "photo.jpg");
		assertTrue(photo.createNewFile());
		JSObject options = new JSObject().put("uri", Uri.fromFile(photo).toString());
		assertTrue(WebLayer.data(web.call("TechnicianPrivateFiles", "deleteTemporaryFile", options)).getBoolean("deleted"));
		assertFalse(photo.exists());
		// Deleting the same file a second time must still resolve with deleted true, so a file
		// that is already gone counts as deleted.
		assertTrue(WebLayer.data(web.call("TechnicianPrivateFiles", "deleteTemporaryFile", options)).getBoolean("deleted"));
	}

	@Test
	public void refusesEmptyOutsideAndNonFileUris() throws Exception {
		File outside = File.createTempFile("kept", ".txt");
		String cache = web.activity.getCacheDir().getPath();
		assertEquals("PRIVATE_FILE_URI_EMPTY", delete(" "));
		assertEquals("PRIVATE_FILE_OUTSIDE_APP", delete(Uri.fromFile(outside).toString()));
		// The path starts with the cache directory but climbs out of it with "..", and it must
		// still be refused. So the check has to work on the resolved location, not on the text
		// prefix.
		assertEquals("PRIVATE_FILE_OUTSIDE_APP", delete(cache + "/../../" + outside.getName()));
		// The cache directory itself is refused; only files beneath it are accepted.
		assertEquals("PRIVATE_FILE_OUTSIDE_APP", delete(cache));
		// A content URI of the app's own file provider is not refused as outside the app; it fails
		// at the deletion step instead.
		assertEquals("PRIVATE_FILE_DELETE_FAILED", delete("content://cn.torrebex.technician.fileprovider/x.jpg"));
		assertTrue(outside.delete());
	}

	@Test
	public void opensNavigationInAmapOrSaysItIsMissing() {
		String url = "https://uri.amap.com/navigation?to=121.5,31.2,Shop";
		WebLayer.data(web.call("TechnicianNavigation", "open", new JSObject().put("url", url)));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("com.autonavi.minimap", opened.getPackage());
		assertEquals(url, opened.getDataString());

		// Two cases are rejected as invalid: a link on another host, and the right host with no
		// destination query.
		assertEquals("NAVIGATION_INVALID", WebLayer.errorCode(web.call("TechnicianNavigation", "open",
			new JSObject().put("url", "https://evil.example/navigation?to=1,2"))));
		assertEquals("NAVIGATION_INVALID", WebLayer.errorCode(web.call("TechnicianNavigation", "open",
			new JSObject().put("url", "https://uri.amap.com/navigation"))));
		// With activity checking on, Robolectric throws when no installed activity resolves the
		// intent, and the plugin must report that as not installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals("AMAP_NOT_INSTALLED", WebLayer.errorCode(web.call("TechnicianNavigation", "open",
			new JSObject().put("url", url))));
	}

	/**
	 * Expects a rejection and returns its code; WebLayer.errorCode throws if the call resolved.
	 */
	private String delete(String uri) {
		return WebLayer.errorCode(web.call("TechnicianPrivateFiles", "deleteTemporaryFile", new JSObject().put("uri", uri)));
	}
}
