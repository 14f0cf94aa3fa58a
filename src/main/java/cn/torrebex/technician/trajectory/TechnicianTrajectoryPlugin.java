/*
 * Exposes trajectory tracking to JavaScript as a Capacitor plugin. configure saves login data and
 * schedules an upload job. start and startIdle get location permission, then launch either the
 * order foreground service or an idle monitor that runs only while the app is visible. stop and
 * flush push pending points, and two methods read or clear the native diagnostics. A generation
 * counter lets a later start or stop cancel an earlier call whose permission prompt or UI-thread
 * work finishes after it. idleRequested and foreground are changed in lifecycle callbacks and
 * UI-thread tasks.
 */
package cn.torrebex.technician.trajectory;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.atomic.AtomicLong;

@CapacitorPlugin(
    name = "TechnicianTrajectory",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
        )
    }
)
public final class TechnicianTrajectoryPlugin extends Plugin {
  // Every start, stop and activity destroy increments this counter. A call is valid only while its
  // stored generation is still the current one.
  private final AtomicLong generation = new AtomicLong();
  private IdleLocationMonitor idle;
  // Remembers that idle monitoring was asked for, so handleOnResume can restart it after a pause.
  private boolean idleRequested;
  private boolean foreground = true;

  private void beginStart(PluginCall call) {
    // The generation is stored in the call's data so it survives the permission-request round
    // trip.
    call.getData().put("nativeGeneration", generation.incrementAndGet());
  }

  private boolean cancelled(PluginCall call) {
    // For example, if start records 3 and stop then bumps the counter to 4, the stale call
    // resolves without starting anything, rather than being rejected.
    if (call.getData().optLong("nativeGeneration", -1L) == generation.get()) return false;
    call.resolve();
    return true;
  }

  private IdleLocationMonitor idle() {
    if (idle == null) {
      idle = new IdleLocationMonitor(getContext());
    }
    return idle;
  }
  @PluginMethod
  public void startIdle(PluginCall call) {
    beginStart(call);
    if (getPermissionState("location") != PermissionState.GRANTED) {
      requestPermissionForAlias("location", call, "idlePermissionCallback");
      return;
    }
    startIdleMonitor(call);
  }

  @PermissionCallback
  private void idlePermissionCallback(PluginCall call) {
    if (cancelled(call)) return;
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("需要定位权限才能更新接单位置", "TRAJECTORY_PERMISSION_DENIED");
      return;
    }
    startIdleMonitor(call);
  }

  private void startIdleMonitor(PluginCall call) {
    TrajectoryAuthStore.Config config = TrajectoryAuthStore.load(getContext());
    if (config == null) {
      call.reject("请先登录", "TRAJECTORY_CONFIG_INVALID");
      return;
    }
    // The generation is checked again on the UI thread because a stop may have run after config
    // was loaded.
    getActivity().runOnUiThread(() -> {
      if (cancelled(call)) return;
      // Idle monitoring and order tracking do not run together: starting idle stops the foreground
      // service.
      TechnicianTrajectoryForegroundService.stop(getContext());
      idleRequested = true;
      // While paused, only the flag is set. handleOnResume starts the monitor later.
      if (foreground) idle().start(config.technicianId());
      call.resolve();
    });
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
    IdleLocationMonitor current = idle;
    if (current != null) current.stop();
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    TrajectoryAuthStore.Config config = TrajectoryAuthStore.load(getContext());
    // Config is reloaded on resume. If auth was cleared meanwhile, the monitor is not restarted,
    // although idleRequested stays set.
    if (idleRequested && config != null) idle().start(config.technicianId());
  }

  @Override
  protected void handleOnDestroy() {
    // Incrementing here makes any pending permission callback or UI task resolve without starting
    // tracking.
    generation.incrementAndGet();
    idleRequested = false;
    foreground = false;
    IdleLocationMonitor current = idle;
    if (current != null) current.stop();
  }
  @PluginMethod
  public void configure(PluginCall call) {
    String technicianId = text(call, "technicianId");
    String apiBaseUrl = text(call, "apiBaseUrl");
    String accessToken = text(call, "accessToken");
    // Values are trimmed by text, so an argument that is only whitespace is rejected as missing.
    if (technicianId.isEmpty() || apiBaseUrl.isEmpty() || accessToken.isEmpty()) {
      call.reject("轨迹服务缺少登录信息", "TRAJECTORY_CONFIG_INVALID");
      return;
    }
    try {
      TrajectoryAuthStore.save(getContext(), technicianId, apiBaseUrl, accessToken);
      TrajectoryUploadJobService.enqueue(getContext());
      call.resolve();
    } catch (Exception error) {
      call.reject("轨迹服务初始化失败", "TRAJECTORY_CONFIG_FAILED", error);
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    beginStart(call);
    if (getPermissionState("location") != PermissionState.GRANTED) {
      requestPermissionForAlias("location", call, "locationPermissionCallback");
      return;
    }
    startService(call);
  }

  @PermissionCallback
  private void locationPermissionCallback(PluginCall call) {
    if (cancelled(call)) return;
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("需要允许定位权限，才能记录接单后的服务轨迹", "TRAJECTORY_PERMISSION_DENIED");
      return;
    }
    startService(call);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // The stop takes a new generation, which cancels earlier starts still in flight. Its UI-thread
    // work runs only if no later start or stop has come in, but the call is always resolved.
    long stopGeneration = generation.incrementAndGet();
    boolean clearAuth = Boolean.TRUE.equals(call.getBoolean("clearAuth", false));
    // Auth is cleared synchronously, before any UI work, and in that case the flush below is
    // skipped.
    if (clearAuth) TrajectoryAuthStore.clear(getContext());
    getActivity().runOnUiThread(() -> {
      if (stopGeneration == generation.get()) {
        idleRequested = false;
        IdleLocationMonitor current = idle;
        if (current != null) current.stop();
        TechnicianTrajectoryForegroundService.stop(getContext());
      }
      call.resolve();
    });
    if (!clearAuth) {
      // The flush runs on the bridge's background executor. If it returns false, the job scheduler
      // retries it later.
      getBridge().execute(() -> {
        if (!TrajectoryUploader.flush(getContext())) {
          TrajectoryUploadJobService.enqueue(getContext());
        }
      });
    }
  }

  @PluginMethod
  public void flush(PluginCall call) {
    getBridge().execute(() -> {
      if (!TrajectoryUploader.flush(getContext())) {
        TrajectoryUploadJobService.enqueue(getContext());
      }
      TrajectoryAuthStore.Config config = TrajectoryAuthStore.load(getContext());
      JSObject result = new JSObject();
      // Both counts are 0 when no login config is stored.
      result.put("pendingCount", config == null
          ? 0 : new TrajectoryStore(getContext()).pendingCount(config.technicianId()));
      result.put("legacyPointCount", config == null
          ? 0 : new TrajectoryStore(getContext()).legacyCount(config.technicianId()));
      call.resolve(result);
    });
  }

  @PluginMethod
  public void drainDiagnostics(PluginCall call) {
    JSObject result = new JSObject();
    result.put("eventsJson", TechnicianTrajectoryDiagnostics.drain(getContext()));
    call.resolve(result);
  }

  @PluginMethod
  public void clearDiagnostics(PluginCall call) {
    TechnicianTrajectoryDiagnostics.clear(getContext());
    call.resolve();
  }

  private void startService(PluginCall call) {
    TrajectoryAuthStore.Config config = TrajectoryAuthStore.load(getContext());
    String orderNo = text(call, "orderNo");
    String orderStatus = text(call, "orderStatus");
    // orderStatus is optional and defaults to ACCEPTED, but orderNo and the stored config are
    // required.
    if (config == null || orderNo.isEmpty()) {
      call.reject("轨迹服务缺少当前订单信息", "TRAJECTORY_CONFIG_INVALID");
      return;
    }
    getActivity().runOnUiThread(() -> {
      if (cancelled(call)) return;
      try {
        idleRequested = false;
        IdleLocationMonitor current = idle;
        if (current != null) current.stop();
        TechnicianTrajectoryForegroundService.start(
            getContext(), config.technicianId(), orderNo,
            orderStatus.isEmpty() ? "ACCEPTED" : orderStatus);
        call.resolve();
      } catch (RuntimeException error) {
        call.reject("轨迹服务启动失败", "TRAJECTORY_START_FAILED", error);
      }
    });
  }

  private String text(PluginCall call, String key) {
    // A missing or null value becomes an empty string.
    String value = call.getString(key, "");
    return value == null ? "" : value.trim();
  }
}
