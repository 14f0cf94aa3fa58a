/*
 * The host's start of the app, for the README's start command (mvn test -Dtest=AppHost): Android is
 * played by Robolectric. It registers the AndroidKeyStore stand-in, starts the technician API
 * stand-in on 127.0.0.1 (port from -Dapi.port, default 8088, token from -Dapi.token), launches
 * MainActivity as the launcher does and prints what the bridge holds. For the update jobs it registers
 * the package manager stand-in, gives the installed app the signer of the build's update APKs
 * (target/updates, made by scripts/update-fixtures.sh) and starts the updates.example stand-in on
 * 443 (needs root; without it the start goes on without that host). With -Dhost.seconds=N the app
 * and the stand-ins stay up N seconds, the main looper running. Native graphics, so that getInfo draws
 * the launcher icon.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import cn.torrebex.technician.MainActivity;

import com.getcapacitor.Bridge;

import devicepackages.DevicePackageManager;

import java.io.File;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import technicianapi.TechnicianApiServer;

import updateshost.UpdatesHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackageManager.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		AndroidKeyStoreProvider.install();
		try (TechnicianApiServer api = new TechnicianApiServer(Integer.getInteger("api.port", 8088),
				System.getProperty("api.token", "local-token"));
				UpdatesHost updates = startUpdatesHost(new File("target/updates"))) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Bridge bridge = activity.getBridge();
			System.out.println("MainActivity started; bridge loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
			for (String plugin : new String[]{"TechnicianPrivateFiles", "TechnicianTrajectory", "TechnicianNavigation", "AndroidAppUpdate"}) {
				System.out.println("plugin " + plugin + ": " + (bridge.getPlugin(plugin) == null ? "missing" : "registered"));
			}
			System.out.println("technician API stand-in: " + api.baseUrl());
			System.out.println("updates.example stand-in: " + (updates == null ? "not started" : "https://updates.example/downloads/"));
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 0);
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
		}
	}

	private static UpdatesHost startUpdatesHost(File fixtures) throws Exception {
		trustUpdateSigner(fixtures);
		try {
			return updatesHost(fixtures);
		} catch (SocketException refused) {
			System.out.println("updates.example stand-in: port 443 refused (" + refused.getMessage() + ")");
			return null;
		}
	}

	/** Serves the build's update fixtures (scripts/update-fixtures.sh) as updates.example on port 443. */
	public static UpdatesHost updatesHost(File fixtures) throws Exception {
		return new UpdatesHost(443, new File(fixtures, "tls.p12"), "changeit".toCharArray(), new File(fixtures, "www"));
	}

	/** Makes the installed app's signer in the host the certificate that signs the build's update APKs. */
	public static void trustUpdateSigner(File fixtures) throws Exception {
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo("cn.torrebex.technician");
		installed.signatures = new Signature[]{new Signature(Files.readAllBytes(new File(fixtures, "app.der").toPath()))};
		installed.signingInfo = new SigningInfo();
		shadowOf(installed.signingInfo).setSignatures(installed.signatures);
	}
}
