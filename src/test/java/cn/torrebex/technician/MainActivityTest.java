/*
 * Boots MainActivity under Robolectric and checks that the bridge has the four named plugins. It
 * also checks that the web view loaded a page under the bridge's local URL, that the bundled index
 * page exists, and that one plugin call makes the full round trip and answers.
 */
package cn.torrebex.technician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.RecordingWebView.class)
public class MainActivityTest {
	@Test
	public void startsTheBridgeWithTheFourPluginsAndAnswersACall() throws Exception {
		WebLayer web = new WebLayer();
		Bridge bridge = web.activity.getBridge();
		assertNotNull(bridge);
		for (String plugin : new String[]{"TechnicianPrivateFiles", "TechnicianTrajectory",
				"TechnicianNavigation", "AndroidAppUpdate"}) {
			assertNotNull(plugin, bridge.getPlugin(plugin));
		}
		String loaded = shadowOf(bridge.getWebView()).getLastLoadedUrl();
		// The loaded URL may carry a path after the local URL, so the check uses startsWith rather
		// than equality.
		assertTrue(loaded, loaded.startsWith(bridge.getLocalUrl()));
		try (InputStream page = web.activity.getAssets().open("public/index.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<body>"));
		}

		// Null options go out as an empty object, so this call needs no arguments.
		JSONObject state = WebLayer.data(web.call("AndroidAppUpdate", "getState", null));
		assertEquals("idle", state.optString("status"));
	}
}
