/*
 * Builds the command line that launches an XCTest run on macOS, an iOS or tvOS simulator, or an
 * iOS device. configParams picks one of three paths. With no test host, the test runner executable
 * loads the bundle itself. With a host and UI tests, the host app is launched. With a host
 * otherwise, the bundle is injected into the host through the DYLD_INSERT_LIBRARIES,
 * XCInjectBundleInto and XCInjectBundle variables. Each path ends in applyTestScope, which has
 * generateXCTestConfigurationFile write an .xctestconfiguration file and passes its path to the
 * process in XCTestConfigurationFilePath. Subclasses supply the simulator, the device and the
 * product module name.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.CocoaBundle;
import com.jetbrains.cidr.CocoaCommonBundle;
import com.jetbrains.cidr.execution.CidrProgramParameters;
import com.jetbrains.cidr.execution.JBDeviceFramework;
import com.jetbrains.cidr.execution.OCCommandLineConfigurator;
import com.jetbrains.cidr.execution.OCInstaller;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceUtil;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime;
import com.jetbrains.cidr.xcode.BoolMapper;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCTestCommandLineConfigurator extends OCCommandLineConfigurator {
  @NotNull
  private final OCInstaller myInstaller;
  @Nullable
  private final String myProductFileName;
  @Nullable
  private final File myTestHost;
  /**
   * Path of the test bundle, used as given whenever the bundle path is not derived from a device
   * install location.
   */
  private final String myTestBundle;
  private final boolean myIsUITest;
  @NotNull
  private final CidrTestScope myTestScope;
  /**
   * Prefixes the name of each generated configuration file, and is passed as the session ID for UI
   * tests.
   */
  @NotNull
  private final UUID mySessionIdentifier;

  public OCTestCommandLineConfigurator(@NotNull final OCInstaller installer,
                                       @NotNull final CidrProgramParameters appParameters,
                                       @NotNull final ApplePlatform platform,
                                       @NotNull final ArchitectureValue runArchitecture,
                                       @Nullable final String buildPath,
                                       @Nullable final String productFileName,
                                       @Nullable final File testHost,
                                       final String testBundle,
                                       final boolean isUITest,
                                       @NotNull final CidrTestScope testScope,
                                       @NotNull final UUID sessionIdentifier) {
    // The base class receives the installer's project and its run-with-architecture flag.
    super(installer.getProject(), appParameters, platform, runArchitecture, buildPath, installer.isRunWithArch());
    myInstaller = installer;
    myProductFileName = productFileName;
    myTestHost = testHost;
    myTestBundle = testBundle;
    myIsUITest = isUITest;
    myTestScope = testScope;
    mySessionIdentifier = sessionIdentifier;
  }

  @NotNull
  protected abstract SimulatorRuntime getSimulator();

  @NotNull
  protected abstract AMDevice getDevice() throws ExecutionException;

  @Nullable
  protected abstract String getProductModuleName();

  /**
   * Directory in which generateXCTestConfigurationFile creates its file; subclasses may override
   * it.
   */
  @NotNull
  protected File getTempConfigurationDir() {
    return new File(FileUtil.getTempDirectory());
  }

  @Override
  protected void configParams(@NotNull GeneralCommandLine cl) throws ExecutionException {
    // Runs first because the iOS device branch of configBundledParams reads the executable path
    // already present on cl.
    super.configParams(cl);

    if (myTestHost == null) {
      configTestRunnerParams(cl);
    }
    else {
      if (myIsUITest) {
        configUITestParams(cl);
      } else {
        configBundledParams(cl);
      }
    }
  }

  protected void configUITestParams(@NotNull final GeneralCommandLine cl) throws ExecutionException {
    CidrTestLog.LOG.assertTrue(myTestHost != null); // UI Tests are always bundled

    // UI tests are rejected on macOS before anything is installed or written.
    if (myPlatform.isMacOS()) {
      throw new ExecutionException(CocoaCommonBundle.message("run.uitests.unsupported.on.macos"));
    }
    else {
      final String testBundlePath;

      if (myPlatform.isDevice()) {
        // Installs the host on the device, passing cl in. The executable path read afterwards
        // locates the bundle: for an executable /x/Host.app/Host, the bundle is
        // /x/Host.app/PlugIns/ followed by the product file name.
        AMDeviceUtil.installApplicationInBackgroundAndAcquireDebugInfo(
          getDevice(), myInstaller.isSupportedExecutor(myInstaller.getExecutor()), myTestHost, myInstaller.getProject(), cl);

        testBundlePath = new File(cl.getExePath()).getParent() + "/PlugIns/" + myProductFileName;
      }
      else {
        // On a simulator the host itself is launched, and the bundle path is taken as given.
        cl.setExePath(myTestHost.getPath());
        testBundlePath = myTestBundle;
      }
      applyTestScope(cl, testBundlePath);
    }
  }

  protected void configBundledParams(@NotNull final GeneralCommandLine cl) throws ExecutionException {
    CidrTestLog.LOG.assertTrue(myTestHost != null); // we're configuring bundled params

    final String injectInto;
    final String injectBundle;
    final String dyldInsertLibraries;
    final String fallbackFrameworkPath;

    // On a device the bundle is injected into the executable already on cl, and every path is
    // relative to the folder holding it.
    if (myPlatform.isIOSDevice()) {
      injectInto = cl.getExePath();
      final String testHostLocation = new File(injectInto).getParent();
      injectBundle = testHostLocation + "/PlugIns/" + myProductFileName;
      // Xcode versions below 10 inject through the IDEBundleInjection framework; version 10 and
      // later use libXCTestBundleInject.dylib.
      dyldInsertLibraries = testHostLocation +
        (XcodeBase.getVersion().lessThan(10)
         ? "/Frameworks/IDEBundleInjection.framework/IDEBundleInjection"
         : "/Frameworks/libXCTestBundleInject.dylib");
      // Two colon-separated entries: the host's own Frameworks folder first, then the device's
      // developer frameworks.
      fallbackFrameworkPath = testHostLocation + "/Frameworks:/Developer/Library/Frameworks";
    }
    else {
      // Off device, the injection library is resolved under the platform root, with the same Xcode
      // 10 split.
      final String injectionBundlePath = myPlatform.getRootSubFilePath(
        XcodeBase.getVersion().lessThan(10)
        ? "/Developer/Library/PrivateFrameworks/IDEBundleInjection.framework/IDEBundleInjection"
        : "/Developer/usr/lib/libXCTestBundleInject.dylib");

      if (myPlatform.isMacOS()) {
        cl.setExePath(myTestHost.getPath());

        // Only macOS adds a library fallback path, pointing at the platform's developer lib
        // folder.
        cl.getEnvironment()
          .put("DYLD_FALLBACK_LIBRARY_PATH", myPlatform.getRootSubFilePath("/Developer/usr/lib"));
      }
      else if (myPlatform.isIOSSimulator()) {
        // On the iOS simulator the executable path becomes the folder that contains the test host.
        // Other platforms leave it unchanged.
        cl.setExePath(myTestHost.getParent());
      }

      injectInto = myTestHost.getPath();
      injectBundle = myTestBundle;

      dyldInsertLibraries = injectionBundlePath;
      fallbackFrameworkPath = myPlatform.getRootSubFilePath("/Developer/Library/Frameworks");
    }

    final Map<@NonNls String, @NonNls String> env = cl.getEnvironment();
    env.put("DYLD_INSERT_LIBRARIES", dyldInsertLibraries);
    env.put("XCInjectBundleInto", injectInto);
    env.put("XCInjectBundle", injectBundle);

    // The scope file names the injected bundle, so both point at the same path.
    applyTestScope(cl, injectBundle);

    cl.getEnvironment().put("DYLD_FALLBACK_FRAMEWORK_PATH", fallbackFrameworkPath);
  }

  protected void configTestRunnerParams(@NotNull final GeneralCommandLine cl) throws ExecutionException {

    final String fallbackFrameworkPath;
    // The fallback path is chosen first, so an unsupported platform throws before cl is changed.
    if (myPlatform.isMacOS()) {
      fallbackFrameworkPath = XcodeBase.getSubFilePath("/Library/Frameworks");
    }
    else if (myPlatform.isIOSSimulator() || myPlatform.isTvSimulator()) {
      fallbackFrameworkPath = myPlatform.getRootSubFilePath("/Developer/Library/Frameworks");
    }
    else {
      throw OCInstaller.unsupportedPlatform(myInstaller.getRunConfiguration().getType(), myPlatform);
    }

    cl.setExePath(myInstaller.getExecutableFile().getAbsolutePath());
    // Passed as flag and value pairs: unknown arguments are not opened as documents, and saved
    // window state is not restored.
    cl.addParameters("-NSTreatUnknownArgumentsAsOpen", "NO", "-ApplePersistenceIgnoreState", "YES");

    applyTestScope(cl, myTestBundle);
    cl.getEnvironment().put("DYLD_FALLBACK_FRAMEWORK_PATH", fallbackFrameworkPath);
  }

  protected void applyTestScope(@NotNull final GeneralCommandLine cl,
                                @NotNull final String testBundlePath) throws ExecutionException {
    try {
      File testScopeFile = generateXCTestConfigurationFile(testBundlePath);

      // On an iOS device with a host, the file written locally is unreachable by the app. It is
      // renamed into a fresh temp directory, copied into the host's sandbox under /tmp, and the
      // path is rewritten to the device copy. For example, a directory TestScopeBundle42 and app
      // home /h give /h/tmp/TestScopeBundle42/TestScope.xctest.plist.
      if (myTestHost != null && myPlatform.isIOSDevice()) {
        File testScopeDirectory = FileUtil.createTempDirectory("TestScopeBundle", "");
        try {
          File plistInBundlePath = new File(testScopeDirectory, "TestScope.xctest.plist");
          FileUtil.rename(testScopeFile, plistInBundlePath);

          getDevice().transferDirectoryToApplicationSandbox(
            testScopeDirectory.getAbsolutePath(), "/tmp", OCInstaller.getBundleId(myTestHost));

          File homeDir = new File(AMDeviceUtil.getHomeDirFromAppEnvironment(cl));
          testScopeFile = new File(homeDir, "tmp/" + testScopeDirectory.getName() + "/" + plistInBundlePath.getName());
        }
        finally {
          // The local directory is removed whether or not the transfer succeeded; only the device
          // copy is kept.
          FileUtil.delete(testScopeDirectory);
        }
      }

      cl.getEnvironment().put("XCTestConfigurationFilePath", testScopeFile.getAbsolutePath());
    }
    catch (IOException e) {
      throw new ExecutionException(CocoaBundle.message("cannot.create.xctest.scope.file"), e);
    }
  }

  /**
   * @param testBundlePath path of the test bundle to run
   */
  @NotNull
  private File generateXCTestConfigurationFile(@NotNull final String testBundlePath) throws ExecutionException {

    final File configurationFile;
    try {
      final File configurationDirectory = getTempConfigurationDir();
      configurationFile = FileUtil.createTempFile(configurationDirectory, mySessionIdentifier.toString(), ".xctestconfiguration", true);
    }
    catch (IOException e) {
      throw new ExecutionException(CocoaBundle.message("cannot.create.xctest.configuration.file"), e);
    }

    // Holds the Foundation objects created below, and is drained in the finally block even when
    // the call fails.
    final Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();

    Object[] testsArray = null;
    // The pattern "All" means no filter: the array stays null and is passed as nil.
    if (!"All".equals(myTestScope.getAsPattern())) {
      testsArray = myTestScope.getAsPatternList().toArray();
    }

    String automationFrameworkPath = null;
    // The automation framework is set only for UI tests. Simulators resolve it under the runtime
    // root; devices use its absolute on-device path.
    if (myIsUITest) {
      if (myPlatform.isSimulator()) {
        final SimulatorRuntime runtime = getSimulator();
        automationFrameworkPath = runtime.getRootSubFilePath(
          "Resources/RuntimeRoot/Developer/Library/PrivateFrameworks/XCTAutomationSupport.framework");
      }
      else {
        automationFrameworkPath = "/Developer/Library/PrivateFrameworks/XCTAutomationSupport.framework";
      }
    }

    final String productModuleName = getProductModuleName();

    // The arguments in the getValue call below must stay in the same order as these selector
    // parts.
    final String selector = "generateXCTestConfigurationFile:" +
      "withTestsToRun:" +
      "uiTests:" +
      "appPath:" +
      "appBundleID:" +
      "sessionID:" +
      "automationFrameworkPath:" +
      "testBundlePath:" +
      "productModuleName:" +
      "reply:";

    // App path, bundle ID and session ID are sent only for UI tests; otherwise each is nil.
    final ID appPathId = myIsUITest
       ? Foundation.nsString(myInstaller.getBundle().getAbsolutePath())
       : ID.NIL;

    final ID appBundleIDId = myIsUITest
      ? Foundation.nsString(OCInstaller.getBundleId(myInstaller.getExecutableFile()))
      : ID.NIL;

    final ID sessionIDId = myIsUITest
      ? Foundation.nsUUID(mySessionIdentifier)
      : ID.NIL;

    try {
      // The timeout is 0 under unit test mode and 1 otherwise.
      final int timeout = ApplicationManager.getApplication().isUnitTestMode() ? 0 : 1;

      final boolean success = JBDeviceFramework.getValue(BoolMapper.INSTANCE, timeout, selector,
                                      Foundation.nsString(configurationFile.getPath()),
                                      testsArray == null ? ID.NIL : Foundation.fillArray(testsArray),
                                      myIsUITest, appPathId, appBundleIDId, sessionIDId,
                                      Foundation.nsString(automationFrameworkPath),
                                      Foundation.nsString(testBundlePath),
                                      Foundation.nsString(productModuleName));

      // A false result is only logged, and the file is still returned to the caller.
      if (!success) {
        CidrTestLog.LOG.warn("Unable to serialize XCTestConfiguration to " + configurationFile.getPath());
      }
    }
    catch (AMDeviceException e) {
      // Failures from the device framework are wrapped as ExecutionException.
      throw new ExecutionException(e);
    }
    finally {
      pool.drain();
    }

    return configurationFile;
  }
}
