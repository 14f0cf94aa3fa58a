/*
 * Downloads an app update package, verifies it, and hands it to the Android installer for a
 * Capacitor web layer. download validates the release the caller describes, then streams it on one
 * background thread into a partial file. It checks the file's size, SHA-256, package name, version
 * and signing certificates, renames it to a fixed APK path and records the release in shared
 * preferences as ready. install re-verifies that stored file and opens the system installer, first
 * sending the user to the unknown-sources setting when needed. Progress lives in static fields
 * guarded by LOCK and is pushed as updateState events through the most recently loaded plugin
 * instance.
 */
package cn.torrebex.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "AndroidAppUpdate")
public final class AndroidAppUpdatePlugin extends Plugin {
	/**
	 * Preference file whose "ready" key holds the JSON of the verified release whose APK sits on
	 * disk.
	 */
	private static final String PREFS = "android_app_update";
	/**
	 * A single thread runs downloads and install verification one after another, so they never
	 * touch the APK file at the same time.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private static final Object LOCK = new Object();
	/**
	 * Static so that a worker started by an earlier instance still publishes through the newest
	 * instance.
	 */
	private static volatile AndroidAppUpdatePlugin activePlugin;

	/**
	 * Shared by every instance; status moves from idle to downloading, then verifying, then ready,
	 * or to error.
	 */
	private static boolean downloading;
	private static String status = "idle";
	private static String error = "";
	private static long downloadedBytes;
	private static long totalBytes;
	/**
	 * Release JSON of the package already verified on disk; null when there is none.
	 */
	private static JSONObject ready;

	@Override
	public void load() {
		activePlugin = this;
		synchronized (LOCK) {
			// A running download keeps its state, so a reload does not reset status or delete the
			// partial file the worker is writing.
			if (downloading) return;
			try {
				// Restores the ready release saved by a previous download so it survives process
				// restarts.
				String cached = preferences().getString("ready", "");
				ready = cached.isEmpty() ? null : new JSONObject(cached);
				// Drop a stored package that is outdated or whose file is missing or incomplete
				if (ready != null && (ready.getLong("versionCode") <= installedVersion() || !apkFile().isFile() || apkFile().length() != ready.getLong("sizeBytes"))) discardReady();
				if (ready != null) {
					status = "ready";
					// A ready package reports full progress, for example 5000000 of 5000000 bytes,
					// giving 100.
					totalBytes = downloadedBytes = ready.getLong("sizeBytes");
				} else {
					status = "idle";
				}
				// Removes any partial file left by an interrupted download; this is only reached
				// when no download is running.
				new File(updateDirectory(), "download.part").delete();
			} catch (Exception ignored) {
				discardReady();
				status = "idle";
			}
		}
	}

	@PluginMethod
	public void getInfo(PluginCall call) {
		try {
			PackageManager packageManager = getContext().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
			JSObject result = new JSObject();
			result.put("packageName", packageInfo.packageName);
			result.put("versionName", packageInfo.versionName);
			result.put("versionCode", versionCode(packageInfo));
			Drawable drawable = packageManager.getApplicationIcon(getContext().getPackageName());
			// The icon is drawn at 128x128 whatever its intrinsic size, then encoded as a PNG data
			// URL.
			Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, 128, 128);
			drawable.draw(new Canvas(bitmap));
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			bitmap.recycle();
			result.put("icon", "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
			call.resolve(result);
		} catch (Exception exception) {
			call.reject("无法读取当前应用版本", "UPDATE_INFO_FAILED", exception);
		}
	}

	@PluginMethod
	public void getState(PluginCall call) {
		call.resolve(snapshot());
	}

	@PluginMethod
	public void download(PluginCall call) {
		JSONObject release;
		try {
			release = new JSONObject();
			// Missing fields default to empty strings or 0, which validateRelease then rejects.
			release.put("packageName", call.getString("packageName", ""));
			release.put("versionCode", call.getInt("versionCode", 0));
			release.put("versionName", call.getString("versionName", ""));
			release.put("url", call.getString("url", ""));
			release.put("sha256", call.getString("sha256", ""));
			release.put("sizeBytes", call.getData().optLong("sizeBytes", 0));
			validateRelease(release);
			synchronized (LOCK) {
				if (downloading) {
					call.reject("更新包正在下载，请稍候", "UPDATE_BUSY");
					return;
				}
				downloading = true;
				// The previous ready package is removed before the new download starts, so a
				// failed download leaves nothing installable.
				discardReady();
				status = "downloading";
				error = "";
				downloadedBytes = 0;
				totalBytes = release.getLong("sizeBytes");
			}
		} catch (Exception exception) {
			call.reject(exception.getMessage(), "UPDATE_RELEASE_INVALID", exception);
			return;
		}
		// Called outside LOCK because snapshot takes LOCK itself.
		publish();
		WORKER.execute(() -> {
			File partial = new File(updateDirectory(), "download.part");
			HttpURLConnection connection = null;
			try {
				File directory = updateDirectory();
				if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("无法创建更新目录，请检查设备存储");
				// Keep 10 MB of headroom beyond the package size
				if (directory.getUsableSpace() < release.getLong("sizeBytes") + 10L * 1024L * 1024L) throw new Exception("设备剩余空间不足，请清理空间后重试");
				connection = openDownload(new URL(release.getString("url")));
				long length = connection.getContentLengthLong();
				// A length of -1 means the server sent no length; the check is skipped and the
				// read loop enforces the cap instead.
				if (length > 0 && length != release.getLong("sizeBytes")) throw new Exception("安装包大小与发布信息不一致");
				long downloaded = 0;
				long lastPublish = 0;
				byte[] buffer = new byte[65536];
				try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
					int read;
					while ((read = input.read(buffer)) != -1) {
						downloaded += read;
						// Checked before writing, so the partial file never grows past the
						// declared size.
						if (downloaded > release.getLong("sizeBytes")) throw new Exception("安装包超过发布大小，已停止下载");
						output.write(buffer, 0, read);
						synchronized (LOCK) {
							downloadedBytes = downloaded;
						}
						// Throttle progress events to one every 250 ms
						if (System.currentTimeMillis() - lastPublish >= 250) {
							publish();
							lastPublish = System.currentTimeMillis();
						}
					}
					// Flushes the bytes to the device before they are hashed and renamed.
					output.getFD().sync();
				}
				synchronized (LOCK) {
					status = "verifying";
				}
				publish();
				verifyApk(partial, release);
				// The old APK was already deleted by discardReady, so this rename moves the file
				// into a free name in the same directory.
				if (!partial.renameTo(apkFile())) throw new Exception("安装包保存失败，请重新下载");
				// The preference is written only after the file is in place, so load finds both or
				// neither.
				if (!preferences().edit().putString("ready", release.toString()).commit()) throw new Exception("安装包状态保存失败，请重新下载");
				synchronized (LOCK) {
					ready = release;
					status = "ready";
					downloading = false;
				}
				publish();
				call.resolve(snapshot());
			} catch (Exception exception) {
				// discardReady also removes an APK that was renamed before the preference write
				// failed.
				partial.delete();
				synchronized (LOCK) {
					discardReady();
					downloading = false;
					status = "error";
					error = exception.getMessage() == null ? "下载失败，请检查网络后重试" : "下载失败：" + exception.getMessage();
				}
				publish();
				call.reject(error, "UPDATE_DOWNLOAD_FAILED", exception);
			} finally {
				if (connection != null) connection.disconnect();
			}
		});
	}

	@PluginMethod
	public void install(PluginCall call) {
		JSONObject release;
		synchronized (LOCK) {
			release = ready;
		}
		Integer requestedVersion = call.getInt("versionCode", 0);
		// The caller must ask for exactly the version that is ready; a mismatch or a download in
		// progress is rejected.
		if (release == null || downloading || release.optInt("versionCode") != requestedVersion) {
			call.reject("请先下载当前版本的完整安装包", "UPDATE_NOT_READY");
			return;
		}
		WORKER.execute(() -> {
			try {
				// Re-verifying catches a file that changed on disk since it was downloaded.
				validateRelease(release);
				verifyApk(apkFile(), release);
				// The intents are started on the UI thread.
				getActivity().runOnUiThread(() -> {
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
							Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
							// In this branch the call is resolved later by installPermissionResult
							// with permissionGranted instead of installerOpened, so the web layer
							// has to call install again.
							startActivityForResult(call, settings, "installPermissionResult");
							return;
						}
						// The URI comes from the FileProvider registered under the authority
						// packageName + ".fileprovider".
						Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apkFile());
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(uri, "application/vnd.android.package-archive");
						// Lets the installer read the APK through the content URI.
						install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getActivity().startActivity(install);
						JSObject result = new JSObject();
						result.put("installerOpened", true);
						call.resolve(result);
					} catch (Exception exception) {
						call.reject("无法打开系统安装界面，请重试", "UPDATE_INSTALL_FAILED", exception);
					}
				});
			} catch (Exception exception) {
				synchronized (LOCK) {
					// Any verification failure drops the package, so the user has to download it
					// again, unless a download started after this install was queued: that
					// download owns the file and the status.
					if (!downloading) {
						discardReady();
						status = "error";
						error = "安装包校验失败，请重新下载";
					}
				}
				publish();
				call.reject("安装包校验失败，请重新下载", "UPDATE_APK_INVALID", exception);
			}
		});
	}

	@ActivityCallback
	private void installPermissionResult(PluginCall call, ActivityResult result) {
		// call is null when no saved call is attached to the activity result.
		if (call == null) return;
		JSObject payload = new JSObject();
		// Below Android O there is no per-app install permission, so the result reports granted.
		payload.put("permissionGranted", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls());
		call.resolve(payload);
	}

	private void validateRelease(JSONObject release) throws Exception {
		// The release must name this package and a versionCode above the installed one, with a
		// size from 1 byte to 250 MiB. versionName must be two to four dot-separated numbers:
		// "1.2.3" passes and "1" fails. sha256 must be 64 lowercase hex characters.
		if (!getContext().getPackageName().equals(release.getString("packageName")) || release.getLong("versionCode") <= installedVersion() || release.getLong("sizeBytes") < 1 || release.getLong("sizeBytes") > 250L * 1024L * 1024L || !release.getString("versionName").matches("\\d+(?:\\.\\d+){1,3}") || !release.getString("sha256").matches("[a-f0-9]{64}")) throw new Exception("更新包信息与当前应用不匹配");
		validateUrl(new URL(release.getString("url")));
	}

	private static void validateUrl(URL url) throws Exception {
		// Accepts only https to the one allowed host, on the default port or 443, with no user
		// info, query or fragment. The path must be /downloads/ followed by a name that starts
		// with a letter or digit and ends in .apk. For example, /downloads/app-1.2.apk passes,
		// while a path with a further slash fails.
		if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || (url.getPort() != -1 && url.getPort() != 443) || !url.getPath().matches("/downloads/[a-zA-Z0-9][a-zA-Z0-9._-]*\\.apk")) throw new Exception("更新包下载地址无效");
	}

	// Follows up to three redirects manually so every hop is checked against the allowed URL
	private HttpURLConnection openDownload(URL url) throws Exception {
		// At most four requests are made: the original plus three redirects.
		for (int redirects = 0; redirects <= 3; redirects++) {
			validateUrl(url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Redirects are handled in this loop so that each target passes validateUrl.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Asks for an unencoded body so that Content-Length and the byte count match the raw
			// APK.
			connection.setRequestProperty("Accept-Encoding", "identity");
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) return connection;
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			if ((status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == 307 || status == 308) && location != null) {
				// A relative Location is resolved against the current URL and is validated at the
				// top of the next pass.
				url = new URL(url, location);
				continue;
			}
			throw new Exception("下载服务响应异常（" + status + "）");
		}
		throw new Exception("下载地址跳转过多");
	}

	private void verifyApk(File file, JSONObject release) throws Exception {
		// The cheap size check runs before the file is hashed.
		if (!file.isFile() || file.length() != release.getLong("sizeBytes")) throw new Exception("安装包下载不完整");
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
		}
		StringBuilder hash = new StringBuilder();
		// item & 255 gives the unsigned byte value, and Locale.ROOT keeps the output as plain
		// lowercase hex, the same form validateRelease requires.
		for (byte item : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", item & 255));
		if (!hash.toString().equals(release.getString("sha256"))) throw new Exception("安装包完整性校验失败");
		PackageManager packageManager = getContext().getPackageManager();
		// Android P and later report signing certificates through signingInfo; older versions use
		// the signatures field.
		int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		PackageInfo apk = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags);
		PackageInfo installed = packageManager.getPackageInfo(getContext().getPackageName(), signatureFlags);
		// The archive's version must equal the release's version and be above the installed one,
		// and its versionName must match exactly.
		if (apk == null || !installed.packageName.equals(apk.packageName) || versionCode(apk) != release.getLong("versionCode") || versionCode(apk) <= versionCode(installed) || !release.getString("versionName").equals(apk.versionName)) throw new Exception("安装包包名或版本不匹配");
		Set<String> installedSignatures = signatures(installed);
		// The certificate sets must be equal, and an installed package reporting no certificates
		// fails the check.
		if (installedSignatures.isEmpty() || !installedSignatures.equals(signatures(apk))) throw new Exception("安装包签名与当前应用不一致");
	}

	/**
	 * Returns each signer certificate as its character string; the set is empty when no signer
	 * information is present.
	 */
	private static Set<String> signatures(PackageInfo packageInfo) {
		Signature[] signatures;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			signatures = packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
		} else {
			signatures = packageInfo.signatures;
		}
		Set<String> result = new HashSet<>();
		if (signatures != null) {
			for (Signature signature : signatures) result.add(signature.toCharsString());
		}
		return result;
	}

	private static long versionCode(PackageInfo packageInfo) {
		// On Android P and later, getLongVersionCode also carries the major version bits, so the
		// two paths can differ for apps that set them.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
	}

	private long installedVersion() throws Exception {
		return versionCode(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0));
	}

	private File updateDirectory() {
		return new File(getContext().getFilesDir(), "app-updates");
	}

	private File apkFile() {
		return new File(updateDirectory(), "app-update.apk");
	}

	private SharedPreferences preferences() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Every caller holds LOCK; this clears the in-memory release, the stored preference and the
	 * APK file together.
	 */
	private void discardReady() {
		ready = null;
		preferences().edit().remove("ready").commit();
		apkFile().delete();
	}

	private static JSObject snapshot() {
		synchronized (LOCK) {
			JSObject result = new JSObject();
			result.put("status", status);
			// For example, 3000000 of 12000000 bytes gives 25; min caps the value at 100, and a
			// zero total gives 0 and avoids division by zero.
			result.put("progress", totalBytes > 0 ? Math.min(100, downloadedBytes * 100 / totalBytes) : 0);
			result.put("downloadedBytes", downloadedBytes);
			result.put("readyVersionCode", ready != null ? ready.optLong("versionCode") : 0);
			result.put("error", error);
			return result;
		}
	}

	private static void publish() {
		// Reads the volatile field once, so the null check and the call use the same instance.
		AndroidAppUpdatePlugin plugin = activePlugin;
		if (plugin != null) plugin.notifyListeners("updateState", snapshot());
	}
}
