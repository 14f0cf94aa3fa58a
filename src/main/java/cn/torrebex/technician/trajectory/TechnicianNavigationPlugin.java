/*
 * Opens a navigation link in one specific map app, after checking that it is an https link to a
 * fixed host and path and that it carries a to query parameter.
 */
package cn.torrebex.technician.trajectory;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TechnicianNavigation")
public final class TechnicianNavigationPlugin extends Plugin {
	@PluginMethod
	public void open(final PluginCall call) {
		final Uri uri = Uri.parse(call.getString("url", ""));
		if (!"https".equals(uri.getScheme()) || !"uri.amap.com".equals(uri.getHost())
				|| !"/navigation".equals(uri.getPath()) || uri.getQueryParameter("to") == null) {
			call.reject("导航位置无效", "NAVIGATION_INVALID");
			return;
		}
		// The launch runs on the UI thread; a missing app and a refused launch each reject with
		// their own code.
		getActivity().runOnUiThread(() -> {
			try {
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)
						.setPackage("com.autonavi.minimap"));
				call.resolve();
			} catch (ActivityNotFoundException failure) {
				call.reject("请先安装高德地图 APP 后再导航", "AMAP_NOT_INSTALLED");
			} catch (SecurityException failure) {
				call.reject("无法打开高德地图，请检查应用权限", "NAVIGATION_DENIED");
			}
		});
	}
}
