// Stand-in for the product's AMDeviceUtil: installs and starts applications on an Apple device through the native MobileDevice framework; no device can be reached on this machine, so installing fails.
package com.jetbrains.cidr.execution.deviceSupport;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class AMDeviceUtil {
  private AMDeviceUtil() {
  }

  /** Installs the bundle on the device and points the command line at the installed application. */
  public static void installApplicationInBackgroundAndAcquireDebugInfo(@NotNull AMDevice device,
                                                                       boolean startDebugServer,
                                                                       @NotNull File bundle,
                                                                       @NotNull Project project,
                                                                       @NotNull GeneralCommandLine commandLine) throws ExecutionException {
    throw new ExecutionException("Cannot install " + bundle.getName() + " on " + device.getName() + ": no device connection here");
  }

  /** The application's home directory on the device, as its launch environment names it. */
  public static String getHomeDirFromAppEnvironment(@NotNull GeneralCommandLine commandLine) {
    return commandLine.getEnvironment().get("HOME");
  }

  /** Starts the debug server on the device: its id and the socket it listens on. */
  public static @NotNull com.intellij.openapi.util.Pair<String, String> startDebugServer(@NotNull Project project, @NotNull AMDevice device)
    throws ExecutionException {
    throw new ExecutionException("Cannot start the debug server on " + device.getName() + ": no device connection here");
  }
}
