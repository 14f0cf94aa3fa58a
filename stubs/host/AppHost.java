/*
 * The host's start of the app, for the README's start command (mvn test -Dtest=AppHost): Android is
 * played by Robolectric. It registers the AndroidKeyStore stand-in, starts the technician API
 * stand-in on 127.0.0.1 (port from -Dapi.port, default 8088, token from -Dapi.token), launches
 * MainActivity as the launcher does and prints what the bridge holds. With -Dhost.seconds=N the app
 * and the API stand-in stay up N seconds, the main looper running.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import cn.torrebex.technician.MainActivity;

import com.getcapacitor.Bridge;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import technicianapi.TechnicianApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		AndroidKeyStoreProvider.install();
		try (TechnicianApiServer api = new TechnicianApiServer(Integer.getInteger("api.port", 8088),
				System.getProperty("api.token", "local-token"))) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Bridge bridge = activity.getBridge();
			System.out.println("MainActivity started; bridge loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
			for (String plugin : new String[]{"TechnicianPrivateFiles", "TechnicianTrajectory", "TechnicianNavigation", "AndroidAppUpdate"}) {
				System.out.println("plugin " + plugin + ": " + (bridge.getPlugin(plugin) == null ? "missing" : "registered"));
			}
			System.out.println("technician API stand-in: " + api.baseUrl());
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 0);
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
		}
	}
}
