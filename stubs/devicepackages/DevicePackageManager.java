/*
 * Stand-in for two parts of the device's package manager that Robolectric's host lacks: reading an
 * APK archive's signing certificates (Robolectric parses the archive's manifest but cannot verify
 * its JAR signature) and loading an installed app's icon from its manifest. The archive's v1
 * signature is verified with java.util.jar, every entry signed by the same certificates; an
 * unsigned, partly signed or tampered archive gets null, as the device gives. Registered by the
 * host as a Robolectric shadow (@Config(shadows = DevicePackageManager.class)).
 */
package devicepackages;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
	private static final int SIGNING_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNING_FLAGS);
		if (info == null || (flags & SIGNING_FLAGS) == 0) return info;
		Certificate[] signers = null;
		try (JarFile jar = new JarFile(archiveFilePath, true)) {
			byte[] buffer = new byte[8192];
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
				// Certificates are known only once the entry has been read through.
				try (InputStream input = jar.getInputStream(entry)) {
					while (input.read(buffer) != -1) {
					}
				}
				Certificate[] certificates = entry.getCertificates();
				if (certificates == null || (signers != null && !Arrays.equals(signers, certificates))) return null;
				signers = certificates;
			}
			if (signers == null) return null;
			Signature signature = new Signature(signers[0].getEncoded());
			info.signingInfo = new SigningInfo();
			((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(new Signature[]{signature});
			info.signatures = new Signature[]{signature};
			return info;
		} catch (Exception unverifiable) {
			return null;
		}
	}

	@Implementation
	@Override
	protected Drawable getApplicationIcon(String packageName) throws PackageManager.NameNotFoundException {
		int icon = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0).icon;
		return RuntimeEnvironment.getApplication().getDrawable(icon);
	}
}
