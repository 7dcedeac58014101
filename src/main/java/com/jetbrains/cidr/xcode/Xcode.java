/*
 * Locates Xcode installations and the Swift toolchain the selected one uses, and drives the Xcode
 * app through the macOS Foundation bridge. The constructor reads the toolchain from the
 * installation held by the base class. The static getters route every read through one method,
 * which prefers a test override only in unit-test mode. Discovery merges the xcode-select path
 * with Xcode-named bundles in /Applications and next to the selected bundle, removes duplicates by
 * canonical file, and keeps only installed entries. The opening helpers hand a path to the Xcode
 * app and can schedule follow-up work on the Swing thread after a delay.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.util.Alarm;
import com.intellij.util.Function;
import com.intellij.util.PlatformUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.CocoaCommonBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class Xcode extends XcodeBase {

  /**
   * Toolchain chosen by xcode-select at construction; it stays null when the installation is not
   * installed. It is volatile so that other threads see the constructor's write.
   */
  private volatile SwiftToolchain ourSwiftToolchain;

  /**
   * Override written only by setToolchainInTest; doGetSwiftToolchain ignores it outside unit-test
   * mode.
   */
  private volatile SwiftToolchain toolchainInTest;

  @NotNull
  public static Xcode getInstance() {
    // Assumes the base-class singleton is an Xcode; any other instance makes this cast throw
    // ClassCastException.
    return (Xcode)XcodeBase.getInstance();
  }

  public Xcode() {
    if (myInstallation.get().isInstalled()) {
      SwiftToolchain toolchain = SwiftToolchain.getXcodeSelectedToolchain(myInstallation.get());
      ourSwiftToolchain = toolchain;
      XCLog.LOG.info("Using swift toolchain at " + toolchain.getPath());
    }
    else if (PlatformUtils.isAppCode()) {
      final Application application = ApplicationManager.getApplication();
      // The missing-toolchain warning is logged only in interactive sessions or unit tests, so
      // headless non-test runs stay quiet.
      if (!application.isHeadlessEnvironment() || application.isUnitTestMode()) {
        XCLog.LOG.warn("No swift toolchain selected");
      }
    }
  }

  @TestOnly
  public static void setToolchainInTest(@Nullable String toolchainBundleId) {
    // A null id clears the override, so the xcode-select toolchain is returned again.
    getInstance().toolchainInTest = toolchainBundleId != null ? SwiftToolchain.Companion.findInstalledToolchain(toolchainBundleId) : null;
    XCLog.LOG.debug("Using swift toolchain " + getToolchainBundleId() + " at " + getSwiftToolchainPath());
  }

  @Nullable
  public static String getToolchainBundleId() {
    return getSwiftToolchainField((x) -> x.getBundleId());
  }

  @Nullable
  public static String getToolchainDisplayName() {
    return getSwiftToolchainField((x) -> x.getDisplayName());
  }

  @Nullable
  public static String getSwiftToolchainPath() {
    return getSwiftToolchainField((x) -> x.getPath());
  }

  @Nullable
  private static String getSwiftToolchainField(@NotNull Function<SwiftToolchain, String> toolchainFieldGetter) {
    SwiftToolchain toolchain = getSwiftToolchain();
    // Returns null instead of calling the getter when no toolchain is set, which makes all three
    // public field getters null-tolerant.
    return toolchain != null ? toolchainFieldGetter.fun(toolchain) : null;
  }

  @Nullable
  public static SwiftToolchain getSwiftToolchain() {
    return getInstance().doGetSwiftToolchain();
  }

  @Nullable
  private SwiftToolchain doGetSwiftToolchain() {
    // The override wins only when it is set and the application is in unit-test mode; otherwise
    // the constructor's toolchain is returned, which may be null.
    return toolchainInTest != null && ApplicationManager.getApplication().isUnitTestMode() ? toolchainInTest : ourSwiftToolchain;
  }

  @NotNull
  public static List<XcodeInstallation> discoverXcodeInstallations() {
    // Keys are canonical files, so the same bundle reached by two spellings maps to one
    // installation.
    Map<File, XcodeInstallation> added = FileCollectionFactory.createCanonicalFileMap();
    List<XcodeInstallation> possibleInstallations = new SmartList<>();

    // The xcode-select result is added first so it comes first in the list; it is also kept to
    // find its parent directory below.
    XcodeInstallation xcodeSelect =
      addUniqueInstallation(getXcodeSelect(), possibleInstallations, added);

    for (File each : getXcodesAt("/Applications")) {
      addUniqueInstallation(getXcodeAppBaseFile(each), possibleInstallations, added);
    }

    // If the selected Xcode lives outside /Applications, its sibling Xcode bundles are scanned
    // too; /Applications itself is skipped because it was already scanned.
    if (xcodeSelect != null) {
      String xcodeSelectParentDir = xcodeSelect.getApplicationFile().getParent();
      if (!FileUtil.pathsEqual(xcodeSelectParentDir, "/Applications")) {
        for (File each : getXcodesAt(xcodeSelectParentDir)) {
          addUniqueInstallation(getXcodeAppBaseFile(each), possibleInstallations, added);
        }
      }
    }

    List<XcodeInstallation> discoveredInstallations = new ArrayList<>(possibleInstallations.size());

    for (XcodeInstallation each : possibleInstallations) {
      if (each.isInstalled()) {
        XCLog.LOG.info("Xcode found in '" + each + "'");
        discoveredInstallations.add(each);
      }
    }

    // When nothing is installed, the default /Applications/Xcode.app developer directory is
    // returned as a single entry, so callers never get an empty list.
    if (discoveredInstallations.isEmpty()) {
      return Collections.singletonList(new XcodeInstallation(new File("/Applications/Xcode.app/Contents/Developer")));
    }
    else {
      return Collections.unmodifiableList(discoveredInstallations);
    }
  }

  @NotNull
  private static List<File> getXcodesAt(@NonNls String pathname) {
    // Whole names match case-insensitively: "Xcode-beta.app" and "xcode.app" match,
    // "Xcode.app.zip" does not.
    Pattern pattern = Pattern.compile("xcode.*\\.app", Pattern.CASE_INSENSITIVE);
    File[] result = new File(pathname).listFiles((dir, name) -> pattern.matcher(name).matches());
    // listFiles returns null for a missing or unreadable directory, which becomes an empty list
    // here.
    List<File> list = result == null ? Collections.<File>emptyList() : Arrays.asList(result);
    return (list);
  }

  @Contract("null,_,_-> null; !null,_,_-> !null")
  private static XcodeInstallation addUniqueInstallation(@Nullable File path,
                                                         List<XcodeInstallation> possibleInstallations,
                                                         Map<File, XcodeInstallation> added) {
    // Returns the existing installation for a path already seen and does not add it again, so the
    // list keeps first-seen order with no duplicates.
    if (path == null) {
      return null;
    }
    XcodeInstallation result = added.get(path);
    if (result == null) {
      result = new XcodeInstallation(path);
      possibleInstallations.add(result);
      added.put(path, result);
    }
    return result;
  }

  @Nullable
  private static File getXcodeSelect() {
    GeneralCommandLine cl = new GeneralCommandLine();
    cl.setExePath("xcode-select");
    cl.addParameter("-print-path");
    cl.setCharset(CharsetToolkit.getDefaultSystemCharset());
    try {
      CapturingProcessHandler handler = new CapturingProcessHandler(cl);
      // Waits at most 1000 ms for xcode-select.
      ProcessOutput result = handler.runProcess(1000);
      // A timeout, any stderr output or a blank stdout is turned into ExecutionException, so the
      // single catch logs the failure and returns null.
      if (result.isTimeout()) {
        throw new ExecutionException(CocoaCommonBundle.message("xcode.select.timed.out"));
      }
      String err = result.getStderr().trim();
      if (!StringUtil.isEmpty(err)) {
        throw new ExecutionException(err);
      }
      String path = result.getStdout().trim();
      if (StringUtil.isEmptyOrSpaces(path)) {
        throw new ExecutionException(CocoaCommonBundle.message("xcode.select.returned.empty.path"));
      }
      return new File(path);
    }
    catch (ExecutionException e) {
      XCLog.LOG.info("Cannot determine default Xcode version: " + e.getMessage());
      return null;
    }
  }

  public static boolean openFileInXcodeWithProjectOpened(@NotNull Project project, @NotNull VirtualFile file) {
    XcodeProjectFileProvider provider = XcodeProjectFileProvider.getInstance();

    // Shared by the immediate and the background path; once the project is open, the continuation
    // opens the file itself.
    Supplier<Boolean> open = () -> {
      File xcodeProjFile = provider.findXcodeProjFile(project, file);
      if (xcodeProjFile == null) {
        return false;
      }
      return openProjectInXcode(xcodeProjFile, () -> {
        openFileWithXcode(file.getPath());
      });
    };

    // Runs synchronously and reports the real outcome only when the provider is immediate;
    // otherwise the lookup runs on a pooled thread and true is returned before it is known whether
    // a project file exists.
    if (provider.isImmediate()) {
      return open.get();
    }

    // do in background thread
    ApplicationManager.getApplication().executeOnPooledThread(() -> open.get());
    return true;
  }

  public static boolean openProjectInXcode(@NotNull VirtualFile projectFile, @Nullable Runnable continuation) {
    return openProjectInXcode(VfsUtilCore.virtualToIoFile(projectFile), continuation);
  }

  public static boolean openProjectInXcode(@NotNull File projectFile, @Nullable Runnable continuation) {
    // Checked before launching, because after openFileWithXcode Xcode would be running in any
    // case.
    boolean xcodeWasRunning = isXcodeRunning();
    if (!openFileWithXcode(projectFile.getPath())) return false;

    if (continuation != null) {
      // A cold start gets 5000 ms before the continuation runs and a running Xcode gets 1000 ms,
      // which gives Xcode time to load the project first.
      int delay = xcodeWasRunning ? 1000 : 5000;
      new Alarm(Alarm.ThreadToUse.SWING_THREAD).addRequest(continuation, delay);
    }

    return true;
  }

  private static boolean isXcodeRunning() {
    final Foundation.NSArray array = new Foundation.NSArray(
      Foundation.invoke(Foundation.invoke("NSWorkspace", "sharedWorkspace"), "runningApplications"));
    for (int i = 0, count = array.count(); i < count; ++i) {
      final ID url = Foundation.invoke(array.at(i), "bundleURL");
      // Each running application's bundle URL is compared with the Xcode application URL through
      // isEqual:, whose BOOL result comes back as a byte.
      final ID other = Foundation.invoke("NSURL", "fileURLWithPath:", Foundation.nsString(getApplicationFilePath()));
      if (Foundation.invoke(url, "isEqual:", other).byteValue() != 0) return true;
    }
    return false;
  }

  public static boolean openFileWithXcode(@NotNull String path) {
    // openFile:withApplication: returns a BOOL; a nonzero byte means the workspace accepted the
    // request.
    return Foundation.invoke(
      Foundation.invoke("NSWorkspace", "sharedWorkspace"), "openFile:withApplication:",
      Foundation.nsString(path), Foundation.nsString(getApplicationFilePath())).byteValue() != 0;
  }

  public static void applySystemVersionCompat(GeneralCommandLine gcl) {
    // On Big Sur the child process gets SYSTEM_VERSION_COMPAT "0" when Xcode is 12.5 or newer and
    // "1" otherwise, so Xcode 12.4 gets "1".
    if (SystemInfo.isMacOSBigSur) {
      final String compatValue = getVersion().isOrGreaterThan(12, 5) ? "0" : "1";
      gcl.getEnvironment().put("SYSTEM_VERSION_COMPAT", compatValue);
    }
  }
}
