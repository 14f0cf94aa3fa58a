/*
 * Registers the app's native Capacitor plugins for file access, trajectory tracking, navigation
 * and app updates on the main bridge activity.
 */
package cn.torrebex.technician;

import android.os.Bundle;

import cn.torrebex.technician.files.TechnicianPrivateFilesPlugin;
import cn.torrebex.technician.trajectory.TechnicianNavigationPlugin;
import cn.torrebex.technician.trajectory.TechnicianTrajectoryPlugin;
import cn.torrebex.update.AndroidAppUpdatePlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(TechnicianPrivateFilesPlugin.class);
    registerPlugin(TechnicianTrajectoryPlugin.class);
    registerPlugin(TechnicianNavigationPlugin.class);
    registerPlugin(AndroidAppUpdatePlugin.class);
    // Plugins are registered before super.onCreate so the Capacitor bridge that the superclass
    // builds already includes them.
    super.onCreate(savedInstanceState);
  }
}
