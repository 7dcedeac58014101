/*
 * Base for installers that prepare an Apple program for launch and hand back the command line that
 * runs it. Subclasses implement doInstall, and install caches its result so later calls return the
 * same command line. Helpers pick the bundle to use, check whether an executor is supported, read
 * a bundle identifier from Info.plist and build an unsupported-platform error.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.CocoaBundle;
import com.jetbrains.cidr.CocoaCommonBundle;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCInstaller implements Installer {

  @NotNull protected final ExecutionEnvironment myEnvironment;
  @NotNull protected final File myExecutable;
  @Nullable protected final File myBundleToInstall;
  protected final boolean myRunWithArch;

  /**
   * Set by the first successful install; it stays null if doInstall throws, so a later call tries
   * again.
   */
  @Nullable private GeneralCommandLine myInstalledCommandLine;

  public OCInstaller(@NotNull ExecutionEnvironment environment,
                     @NotNull File executable,
                     @Nullable File bundleToInstall,
                     final boolean runWithArch) {
    myEnvironment = environment;
    myBundleToInstall = bundleToInstall;
    myExecutable = executable;
    myRunWithArch = runWithArch;
  }

  @Override
  @NotNull
  public final GeneralCommandLine install() throws ExecutionException {
    if (myInstalledCommandLine == null) {
      myInstalledCommandLine = doInstall();
    }

    return myInstalledCommandLine;
  }

  @NotNull
  protected abstract GeneralCommandLine doInstall() throws ExecutionException;

  @NotNull
  public Project getProject() {
    return myEnvironment.getProject();
  }

  @NotNull
  public Executor getExecutor() {
    return myEnvironment.getExecutor();
  }

  @NotNull
  public abstract RunConfiguration getRunConfiguration();

  public boolean isRunWithArch() {
    return myRunWithArch;
  }

  /**
   * True only for executors whose id is in getSupportedExecutorIDs, which by default are Run and
   * Debug.
   */
  public boolean shouldStartDebugServerOnDevice() {
    return isSupportedExecutor(myEnvironment.getExecutor());
  }

  public final boolean isSupportedExecutor(@NotNull Executor executor) {
    return getSupportedExecutorIDs().contains(executor.getId());
  }

  /**
   * Subclasses may override this to widen or narrow the executors that isSupportedExecutor
   * accepts.
   */
  protected List<String> getSupportedExecutorIDs() {
    return Arrays.asList("Run", "Debug");
  }

  @NotNull
  public File getBundle() {
    // Falls back to the executable itself when no separate bundle was given.
    return myBundleToInstall == null ? myExecutable : myBundleToInstall;
  }

  @Override
  @NotNull
  public File getExecutableFile() {
    return myExecutable;
  }

  @NotNull
  public static String getBundleId(@NotNull File appRootOrContentsDir) throws ExecutionException {
    // Looks first in the given directory and then in its parent, so either the app root or its
    // Contents directory can be passed; the parent path is used even if that file does not exist
    // either.
    File infoPlistFile = new File(appRootOrContentsDir, "Info.plist");
    if (!infoPlistFile.exists()) infoPlistFile = new File(appRootOrContentsDir.getParentFile(), "Info.plist");

    final Plist infoPlist = PlistDriver.readAnyFormatSafe(infoPlistFile);

    // An unreadable plist and a missing CFBundleIdentifier key each raise an ExecutionException
    // that names the file tried.
    if (infoPlist == null) {
      throw new ExecutionException(CocoaBundle.message("cannot.read.info.plist", infoPlistFile));
    }

    final String bundleId = infoPlist.getString("CFBundleIdentifier");

    if(bundleId == null) {
      throw new ExecutionException(CocoaBundle.message("cannot.find.bundle.in.info.plist", infoPlistFile));
    }

    return bundleId;
  }
  /**
   * Only builds the exception; callers must throw it themselves.
   */
  public static ExecutionException unsupportedPlatform(final ConfigurationType configuration, @NotNull ApplePlatform platform) {
    return new ExecutionException(CocoaCommonBundle.message("run.unsupportedPlatform", platform.getDisplayName(), configuration.getDisplayName()));
  }
}
