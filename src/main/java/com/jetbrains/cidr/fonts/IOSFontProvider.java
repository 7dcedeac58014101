/*
 * Runs a bundled helper executable inside an iOS simulator runtime and replays its printed font
 * list into a FontVisitor. collectFonts finds the runtime root through getRuntimeRootForSdk and
 * findRuntime, builds the process environment, runs the helper, and parses its stdout into
 * startFamily, font and endFamily calls.
 */
package com.jetbrains.cidr.fonts;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.util.Version;
import com.jetbrains.cidr.CocoaBundle;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorConfiguration;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorsRegistry;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IOSFontProvider {
  /**
   * Returns without visiting anything when Xcode is 12 or newer but no simulator exists. A missing
   * runtime, a helper that cannot be made executable, or a non-zero exit is thrown as
   * ExecutionException.
   */
  public static void collectFonts(@NotNull final AppleSdk simulatorSdk, @NotNull FontVisitor visitor) throws Exception {
    final String runtimeRoot = getRuntimeRootForSdk(simulatorSdk);

    GeneralCommandLine myCommandLine = new GeneralCommandLine();

    File binFile = OCPathManager.getBinFile("iOSFontsPrinter");

    if (!binFile.canExecute()) {
      if (!binFile.setExecutable(true)) {
        throw new ExecutionException(CocoaBundle.message("fonts.failed.missingExecutePermission", binFile));
      }
    }
    myCommandLine.setExePath(binFile.getPath());

    Map<String, String> env = myCommandLine.getEnvironment();

    // Makes the dynamic loader resolve libraries under the simulator runtime root rather than the
    // host system.
    env.put("DYLD_ROOT_PATH", runtimeRoot);

    if (XcodeBase.getVersion().isOrGreaterThan(12)) {
      env.put("SIMULATOR_ROOT", runtimeRoot);

      List<? extends SimulatorConfiguration> simulators = SimulatorsRegistry.getInstance().getConfigurations();

      if (simulators.isEmpty()) {
        XCLog.LOG.warn("Unable to retrieve iOS fonts due to missing simulators");
        return;
      }

      // Only the first registered simulator is used, and its data directory becomes the shared
      // resources directory.
      env.put("SIMULATOR_SHARED_RESOURCES_DIRECTORY", new File(simulators.get(0).getSimulatorDir(), "data").getAbsolutePath());
    }

    // Waits at most 60 seconds for the helper.
    ProcessOutput output = ExecUtil.execAndGetOutput(myCommandLine, 60 * 1000);

    if (output.getExitCode() != 0) {
      throw new ExecutionException(CocoaBundle.message("fonts.failed.exitCodeNonZero"));
    }

    List<String> lines = output.getStdoutLines(false);
    // Each block is a family line, then pairs of style and full-name lines, ended by an empty
    // line. For example [Helvetica, Bold, Helvetica-Bold, ""] yields startFamily, then
    // font(Helvetica-Bold, Bold), then endFamily.
    for (int i = 0, linesSize = lines.size(); i < linesSize; ) {
      String familyName = lines.get(i++);

      visitor.startFamily(familyName);

      for (; i < linesSize; ) {
        String styleName = lines.get(i++);
        if (styleName.length() == 0) break;

        // This line is read without a bounds check, so every non-empty style line must be followed
        // by its full-name line.
        String fullName = lines.get(i++);
        visitor.font(fullName, styleName);
      }

      visitor.endFamily(familyName);
    }
  }

  /**
   * Maps a version such as 13.2 to com.apple.CoreSimulator.SimRuntime.iOS-13-2, or returns null
   * when the registry has no such runtime.
   */
  @Nullable
  private static SimulatorRuntime findRuntime(@NotNull final String versionString) {
    @SuppressWarnings("NonConstantStringShouldBeStringBuffer") String runtime = "com.apple.CoreSimulator.SimRuntime.iOS-";
    runtime += versionString.replace('.', '-');
    return SimulatorsRegistry.getInstance().findRuntime(runtime);
  }

  /**
   * From Xcode 9 on, the root is the registered runtime's RuntimeRoot and a missing runtime is an
   * error. Older Xcode uses the SDK home path.
   */
  @NotNull
  private static String getRuntimeRootForSdk(@NotNull AppleSdk simulatorSdk) throws ExecutionException {
    final Version xcodeVersion = XcodeBase.getVersion();
    if (xcodeVersion.isOrGreaterThan(9)) {
      String versionString = simulatorSdk.getVersionString();
      SimulatorRuntime runtime = findRuntime(versionString);

      if (runtime == null && //workaround for 13.2/13.3 issue
          xcodeVersion.is(11, 3) && versionString.contains("13.2")) {
        runtime = findRuntime(versionString.replace("13.2", "13.3"));
      }

      if (runtime != null) {
        return runtime.getRootSubFilePath("Resources/RuntimeRoot");
      }
      throw new ExecutionException(CocoaBundle.message("fonts.failed.missingRuntime", simulatorSdk.getName()));
    }

    return simulatorSdk.getHomePath();
  }
}
