/*
 * Extends XcodeBase with Swift toolchain lookup, opening files in the Xcode app, and an
 * environment setting for command lines. The toolchain is derived lazily from getInstallation() on
 * first use and then cached. Three string getters read one field each from it and return null when
 * there is no toolchain. File opening goes through AppleScript, either directly or on a pooled
 * thread, depending on the project's XcodeProjectFileProvider.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.diagnostic.LoadingState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.ide.script.IdeScriptException;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.concurrency.SynchronizedClearableLazy;
import com.jetbrains.cidr.AppleScript;
import com.jetbrains.cidr.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xcode extends XcodeBase {
  @NotNull
  public static Xcode getInstance() {
    // The cast assumes the instance registered for XcodeBase is an Xcode.
    return (Xcode)XcodeBase.getInstance();
  }

  @Nullable
  private static SwiftToolchain setupSwiftToolchain(@NotNull XcodeInstallation xcodeInstallation) {
    // An installed Xcode yields its selected toolchain. Otherwise the result is null, and a
    // warning is logged only when AppCode is present and the application is not headless or is in
    // unit-test mode.
    if (xcodeInstallation.isInstalled()) {
      final SwiftToolchain toolchain = SwiftToolchain.getXcodeSelectedToolchain(xcodeInstallation);
      XCLog.LOG.info("Using swift toolchain at " + toolchain.getPath());
      return toolchain;
    }

    if (PluginUtils.hasAppCode()) {
      final Application application = ApplicationManager.getApplication();
      if (!application.isHeadlessEnvironment() || application.isUnitTestMode()) {
        XCLog.LOG.warn("No swift toolchain selected");
      }
    }

    return null;
  }

  /**
   * The lambda runs on the first get. The installation returned by getInstallation() at that
   * moment decides the toolchain that is reused afterwards.
   */
  private final Supplier<SwiftToolchain> mySwiftToolchain =
    new SynchronizedClearableLazy<>(() -> setupSwiftToolchain(getInstallation()));

  @Nullable
  public String getToolchainBundleId() {
    return getSwiftToolchainField(SwiftToolchain::getBundleId);
  }

  @Nullable
  public String getToolchainDisplayName() {
    return getSwiftToolchainField(SwiftToolchain::getDisplayName);
  }

  @Nullable
  public String getSwiftToolchainPath() {
    return getSwiftToolchainField(SwiftToolchain::getPath);
  }

  @Nullable
  private String getSwiftToolchainField(@NotNull Function<SwiftToolchain, String> toolchainFieldGetter) {
    final SwiftToolchain toolchain = getSwiftToolchain();
    return toolchain != null ? toolchainFieldGetter.fun(toolchain) : null;
  }

  @Nullable
  public SwiftToolchain getSwiftToolchain() {
    return mySwiftToolchain.get();
  }

  public static final String SWIFT_MODULE_CACHE_DONT_REQUIRE_DEFAULT_TOOLCHAIN = "swift.module.cache.dont.require.default.toolchain";

  /**
   * Because && binds tighter than ||, this is true when the registry flag is set after components
   * are loaded, or when the default toolchain is in use. The registry is not read before loading
   * completes.
   */
  public boolean isUsingProperSwiftToolchain() {
    return LoadingState.COMPONENTS_LOADED.isOccurred() &&
           Registry.is(SWIFT_MODULE_CACHE_DONT_REQUIRE_DEFAULT_TOOLCHAIN) ||
           isUsingDefaultSwiftToolchain();
  }

  public boolean isUsingDefaultSwiftToolchain() {
    final SwiftToolchain toolchain = getSwiftToolchain();
    return toolchain != null && toolchain.isXcodeDefault();
  }

  /**
   * With an immediate provider, the result reports whether the file was actually opened. Otherwise
   * the lookup and opening run on a pooled thread, the result is true at once, and the background
   * outcome is discarded.
   */
  public boolean openFileInXcodeWithProjectOpened(@NotNull Project project, @NotNull VirtualFile file) {
    final XcodeProjectFileProvider provider = XcodeProjectFileProvider.getInstance(project);
    final Supplier<Boolean> open = () -> {
      final File xcodeProjFile = provider.findXcodeProjFile(project, file);
      if (xcodeProjFile == null) return false;
      return openFileWithinProjectInXcode(file.getPath(), xcodeProjFile);
    };

    if (provider.isImmediate()) {
      return open.get();
    }
    else {
      ApplicationManager.getApplication().executeOnPooledThread(open::get);
      return true;
    }
  }

  public boolean openFileInXcode(@NotNull String path) {
    return openFileWithinProjectInXcode(path, null);
  }

  /**
   * A null projectFile opens the file on its own. A script or I/O failure is logged as a warning
   * and returns false instead of propagating.
   */
  public boolean openFileWithinProjectInXcode(@NotNull String filePathToOpen, @Nullable File projectFile) {
    try {
      AppleScript.openFileInXcode(filePathToOpen, projectFile);
    }
    catch (IdeScriptException | IOException e) {
      XCLog.LOG.warn("Cannot open file in Xcode: " + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * On macOS Big Sur, sets SYSTEM_VERSION_COMPAT for the command line: "1" for Xcode older than 12.5, "0" otherwise.
   */
  public void applySystemVersionCompat(GeneralCommandLine gcl) {
    if (SystemInfo.isMacOSBigSur) {
      final String compatValue;
      if (getVersion().isOrGreaterThan(12, 5)) {
        compatValue = "0";
      }
      else {
        compatValue = "1";
      }

      final Map<String, String> environment = gcl.getEnvironment();
      // The value replaces any value already in the environment.
      environment.put("SYSTEM_VERSION_COMPAT", compatValue);
    }
  }
}
