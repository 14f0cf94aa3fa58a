/*
 * Lets the web layer delete one temporary file by URI or plain path, but only after its canonical
 * location is shown to lie under one of the app's private storage roots. The request string is
 * checked on the calling thread, then the parsing, the root check and the delete run on the bridge
 * executor, where every outcome resolves or rejects the call.
 */
package cn.torrebex.technician.files;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Deletes temporary files only when they lie inside the app's private storage. */
@CapacitorPlugin(name = "TechnicianPrivateFiles")
public final class TechnicianPrivateFilesPlugin extends Plugin {
	@PluginMethod
	public void deleteTemporaryFile(final PluginCall call) {
		final String uri = call.getString("uri", "");
		if (uri == null || uri.trim().isEmpty()) {
			call.reject("临时文件地址为空", "PRIVATE_FILE_URI_EMPTY");
			return;
		}
		
		getBridge().execute(() -> {
			try {
				// Canonicalising resolves symlinks and '..' segments before the prefix check, so a
				// path like cache/../../x is judged by where it really points.
				File file = fileFromUri(uri).getCanonicalFile();
				
				if (!isInsidePrivateStorage(file)) {
					call.reject("只允许删除应用私有临时文件", "PRIVATE_FILE_OUTSIDE_APP");
					return;
				}
				
				final JSObject result = new JSObject();
				// A file that is already gone counts as deleted, so repeating the call resolves
				// with true.
				result.put("deleted", !file.exists() || file.delete());
				call.resolve(result);
			} catch (Exception failure) {
				call.reject("临时文件清理失败", "PRIVATE_FILE_DELETE_FAILED", failure);
			}
		});
	}
	
	private File fileFromUri(final String rawUri) {
		final Uri uri = Uri.parse(rawUri);
		if (!rawUri.startsWith("file://") && uri.getScheme() != null) {
			throw new IllegalArgumentException("仅支持应用私有文件地址");
		}
		final String path = rawUri.startsWith("file://") ? uri.getPath() : rawUri;
		if (path == null || path.trim().isEmpty()) throw new IllegalArgumentException("文件路径为空");
		return new File(path);
	}
	
	private boolean isInsidePrivateStorage(final File file) throws IOException {
		final String path = file.getCanonicalPath();
		for (final File root : privateRoots()) {
			// Appending the separator stops a sibling such as cache2 from matching cache, and
			// means a root directory itself never counts as inside.
			if (root != null && path.startsWith(root.getCanonicalPath() + File.separator)) {
				return true;
			}
		}
		return false;
	}
	
	private List<File> privateRoots() {
		final List<File> roots = new ArrayList<>();
		roots.add(getContext().getCacheDir());
		roots.add(getContext().getFilesDir());
		roots.add(getContext().getExternalCacheDir());
		for (final File root : getContext().getExternalFilesDirs(null)) {
			roots.add(root);
		}
		return roots;
	}
}
