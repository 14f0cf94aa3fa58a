/*
 * Lets JVM tests talk to the Capacitor bridge through its message format. post builds a message
 * with a fresh callback id and hands it to the androidBridge JavaScript interface. The bridge
 * answers by evaluating fromNative scripts, which RecordingWebView parses into the shared
 * FROM_NATIVE list. waitFor and answers then pick entries from that list by callback id. A test
 * class must register RecordingWebView in @Config, or no answers are recorded.
 */
package cn.torrebex.technician;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer: launches MainActivity as the host does, posts messages to the bridge as
 * native-bridge.js does, and reads what the bridge sends back to window.Capacitor.fromNative.
 */
public final class WebLayer {
	/**
	 * Static, so it is shared by every WebLayer in the JVM and keeps answers from earlier
	 * instances; unique callback ids keep them apart. Every access synchronizes on the list
	 * itself.
	 */
	private static final List<JSONObject> FROM_NATIVE = new ArrayList<>();
	/**
	 * A static counter, so callback ids never repeat across WebLayer instances. For example, a
	 * test that destroys one activity and builds a second WebLayer still gets new ids.
	 */
	private static final AtomicInteger CALLBACKS = new AtomicInteger();
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	/** Records every script the bridge evaluates, where Robolectric's WebView keeps the last. */
	@Implements(WebView.class)
	public static final class RecordingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// Calling the parent first keeps Robolectric's own record of the last script current.
			super.evaluateJavascript(script, callback);
			String prefix = "window.Capacitor.fromNative(";
			if (script.startsWith(prefix)) {
				try {
					synchronized (FROM_NATIVE) {
						// Strips the prefix and the last character, the closing parenthesis, which
						// leaves the JSON argument: "window.Capacitor.fromNative({...})" yields
						// "{...}". A script of a different shape fails the parse, and the
						// AssertionError fails the test.
						FROM_NATIVE.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
					}
				} catch (Exception error) {
					throw new AssertionError(error);
				}
			}
		}
	}

	public WebLayer() {
		// setup() runs the activity through create, start, resume and visible, so the bridge
		// exists before the first call.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Sends a plugin call as the web layer does and waits for its answer. */
	public JSONObject call(String plugin, String method, JSObject options) {
		// If nothing arrives within 20 s this returns null, and data or errorCode then fail on it.
		return waitFor(post(plugin, method, options), 20_000);
	}

	/**
	 * Does not wait. A test can first act, for example answer a permission request or an activity
	 * result, and then collect the answer with waitFor, or keep the id of a listener that answers
	 * many times.
	 */
	public String post(String plugin, String method, JSObject options) {
		String callbackId = String.valueOf(CALLBACKS.incrementAndGet());
		JSObject message = new JSObject();
		message.put("type", "message");
		message.put("callbackId", callbackId);
		message.put("pluginId", plugin);
		message.put("methodName", method);
		message.put("options", options == null ? new JSObject() : options);
		MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
			.getJavascriptInterface("androidBridge");
		handler.postMessage(message.toString());
		return callbackId;
	}

	/** The first answer to callbackId, running the main looper meanwhile; null after timeout. */
	public JSONObject waitFor(String callbackId, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// Idling the main looper runs work posted there, so answers queued on it get
			// evaluated; the sleep gives background threads time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			List<JSONObject> answers = answers(callbackId);
			// Only the first answer is returned; repeated listener events are read with answers
			// instead.
			if (!answers.isEmpty()) return answers.get(0);
			try {
				Thread.sleep(10);
			} catch (InterruptedException error) {
				throw new AssertionError(error);
			}
		}
		return null;
	}

	public List<JSONObject> answers(String callbackId) {
		List<JSONObject> result = new ArrayList<>();
		synchronized (FROM_NATIVE) {
			for (JSONObject answer : FROM_NATIVE) {
				// optString gives "" when the key is absent, so entries without a callbackId never
				// match.
				if (callbackId.equals(answer.optString("callbackId"))) result.add(answer);
			}
		}
		return result;
	}

	public static JSONObject data(JSONObject answer) {
		if (!answer.optBoolean("success")) throw new AssertionError("rejected: " + answer);
		// A resolved answer without data becomes an empty object, so callers can always read from
		// the result.
		return answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data");
	}

	public static String errorCode(JSONObject answer) {
		if (answer.optBoolean("success")) throw new AssertionError("resolved: " + answer);
		// Assumes a rejected answer carries an error object; if it has none, this throws
		// NullPointerException.
		return answer.optJSONObject("error").optString("code");
	}
}
