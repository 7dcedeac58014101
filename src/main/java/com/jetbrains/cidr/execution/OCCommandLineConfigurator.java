/*
 * Prepares the command line for launching an Apple-platform program once the base configurator has
 * run. On a Mac host it adds build-path and Swift toolchain variables to the environment. It then
 * lets subclasses add parameters through configParams. Finally, for macOS targets with
 * run-with-arch enabled, it rewrites the command so the arch tool launches the executable in the
 * chosen architecture.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.SwiftToolchain;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCCommandLineConfigurator extends CidrCommandLineConfigurator {

  @NotNull protected final ApplePlatform myPlatform;
  @NotNull private final ArchitectureValue myRunArchitecture;
  @Nullable private final String myBuildPath;
  private final boolean myRunWithArch;

  public OCCommandLineConfigurator(@NotNull final Project project,
                                   @NotNull final CidrProgramParameters appParameters,
                                   @NotNull final ApplePlatform platform,
                                   @NotNull final ArchitectureValue runArchitecture,
                                   @Nullable String buildPath,
                                   final boolean runWithArch) {
    super(project, appParameters);
    myPlatform = platform;
    myRunArchitecture = runArchitecture;
    myBuildPath = buildPath;
    myRunWithArch = runWithArch;
  }

  /**
   * Final so that the order stays fixed: base setup, then environment, then subclass parameters,
   * then arch wrapping; subclasses extend only through configParams.
   */
  @Override
  public final void configureCommandLine(@NotNull final GeneralCommandLine cl) throws ExecutionException {
    super.configureCommandLine(cl);

    final Map<String, String> env = cl.getEnvironment();

    if (SystemInfo.isMac) {
      CidrExecUtil.appendBuildPathVars(cl.getEnvironment(), myBuildPath);

      final SwiftToolchain toolchain = Xcode.getSwiftToolchain();
      if (toolchain != null) {
        toolchain.appendEnvironmentVariables(cl.getEnvironment(), myPlatform.getType());
      }
    }

    // OS_ACTIVITY_DT_MODE is set for every non-macOS platform, and for macOS only when the host
    // reports version "10.12" or later; a value already in the environment is kept.
    if (!myPlatform.isMacOS() || (SystemInfo.isMac && SystemInfo.isOsVersionAtLeast("10.12"))) {
      CidrExecUtil.setIfAbsent(env, "OS_ACTIVITY_DT_MODE", "1");
    }

    // Runs before the arch wrapping, so parameters added here end up after the executable inside
    // the arch arguments.
    configParams(cl);

    // wrap the command in 'arch' to run it in the desired architecture
    if (myRunWithArch && myPlatform.isMacOS()) {
      final List<@NonNls String> archParams = new ArrayList<>();
      // Iterates over a copy of the keys because matching entries are removed from the live
      // environment map during the loop.
      for (@NonNls final String key : new ArrayList<>(env.keySet())) {
        if (key.startsWith("DYLD_")) {
          archParams.add("-e");
          archParams.add(key + "=" + env.get(key));
          env.remove(key);
        }
      }

      // Example: with DYLD_X=y in the environment, executable /p/app and parameters a b, the
      // result is arch -e DYLD_X=y -<run architecture id> /p/app a b, and DYLD_X no longer appears
      // in the environment.
      archParams.add("-" + myRunArchitecture.getId());

      archParams.add(cl.getExePath());
      archParams.addAll(cl.getParametersList().getList());

      cl.getParametersList().clearAll();
      cl.addParameters(archParams);
      cl.setExePath("arch");
    }
  }

  /**
   * Empty hook for subclasses to add parameters; it is called after the environment has been set
   * up.
   */
  protected void configParams(@NotNull final GeneralCommandLine cl) throws ExecutionException {
  }
}
