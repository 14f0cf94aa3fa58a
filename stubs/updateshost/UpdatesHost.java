/*
 * Stand-in of the update download host updates.example: a small HTTPS server on this machine that
 * serves the files of a folder (GET /path -> folder/path) with a TLS key from a PKCS12 store, and
 * answers 302 to another path of the same host for the paths given to redirect(). A hosts file
 * (-Djdk.net.hosts.file) points updates.example at 127.0.0.1 and -Djavax.net.ssl.trustStore makes
 * the JVM trust its self-signed certificate; scripts/update-fixtures.sh makes all three.
 */
package updateshost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdatesHost implements AutoCloseable {
	private final HttpsServer server;
	private final File folder;
	private final Map<String, String> redirects = new ConcurrentHashMap<>();

	public UpdatesHost(int port, File keyStore, char[] password, File folder) throws Exception {
		this.folder = folder.getCanonicalFile();
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream input = new FileInputStream(keyStore)) {
			keys.load(input, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		factory.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Answers requests for path with a redirect to target, another path of this host. */
	public void redirect(String path, String target) {
		redirects.put(path, target);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String target = redirects.get(path);
		File file = new File(folder, path).getCanonicalFile();
		if (target != null) {
			exchange.getResponseHeaders().set("Location", target);
			exchange.sendResponseHeaders(302, -1);
		} else if (!"GET".equals(exchange.getRequestMethod()) || !file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream output = exchange.getResponseBody()) {
				Files.copy(file.toPath(), output);
			}
		}
		exchange.close();
	}
}
