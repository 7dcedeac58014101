/*
 * Launches OCUnit test configurations by choosing the test host and executable, building the
 * installer, console and debug process, and attaching UI-test session listeners. Every override
 * casts the incoming CommandLineState, and the casts to AppCodeOCUnitCommandLineState require that
 * type, which is how the test scope and session UUID are read. When the target is a UI-test
 * target, the application target named by TEST_TARGET_NAME supplies the executable. Otherwise
 * TEST_HOST serves as both host and executable. The same session UUID goes to the installer and,
 * through applyListener, to the simulator handler or debug process, tying them to one session.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.coverage.CoverageRunnerData;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.AppCodeInstaller;
import com.jetbrains.cidr.execution.AppCodeLauncher;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration;
import com.jetbrains.cidr.execution.AppCodeRunParameters;
import com.jetbrains.cidr.execution.AppleSimpleSimulatorProcessHandler;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.execution.CidrProgramParameters;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageComposer;
import com.jetbrains.cidr.execution.debugger.AppCodeIPhoneDebugProcess;
import com.jetbrains.cidr.execution.debugger.AppCodeIPhoneSimulatorDebugProcess;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.testing.CidrTestCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.OCTestConsoleBuilder;
import com.jetbrains.cidr.execution.testing.xc.AppCodeXCTestDebugOperationCoordinatorDelegate;
import com.jetbrains.cidr.execution.testing.xc.AppCodeXCUITestDeviceListener;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitConsoleProperties;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

class AppCodeOCUnitLauncher extends AppCodeLauncher {
  /**
   * Its target is read on each call, so the UI-test check follows whatever target the
   * configuration holds at that moment.
   */
  private final AppCodeOCUnitRunConfiguration myConfiguration;

  AppCodeOCUnitLauncher(@NotNull AppCodeOCUnitRunConfiguration configuration) {
    super(configuration);
    myConfiguration = configuration;
  }

  @Override
  protected AppCodeInstaller getInstaller(@NotNull CommandLineState state,
                                          @NotNull BuildConfiguration buildConfiguration,
                                          @NotNull AppCodeRunConfiguration.ProductAndExecutable productAndExecutable,
                                          @NotNull CidrProgramParameters params,
                                          boolean runWithArch,
                                          @NotNull ConfigurationExtensionContext context) throws ExecutionException {
    // Both casts throw ClassCastException if the state is not an OCUnit command-line state.
    final CidrTestScope testScope = ((CidrTestCommandLineState)state).testScope();
    final UUID sessionIdentifier = ((AppCodeOCUnitCommandLineState) state).getTestManagerSessionIdentifier();
    File executable;
    File testHost;
    PBXTarget target = myConfiguration.getTarget();
    // A null target takes the else branch and is treated as an ordinary unit-test bundle.
    if (target != null && target.isXCUITestTests()) {
      PBXTarget appTarget = null;
      String testTargetName = buildConfiguration.getBuildSetting("TEST_TARGET_NAME").getString();
      // If the setting yields no string, appTarget stays null and the launch fails just below.
      if (testTargetName != null) {
        appTarget = buildConfiguration.getProjectFile().findTarget(testTargetName, null);
      }
      
      if (appTarget == null) {
        throw new ExecutionException(AppCodeBundle.message("dialog.message.undefined.target.application.for.test.configuration"));
      }

      File targetBuildDir = buildConfiguration.getBuildSetting("TARGET_BUILD_DIR").getAbsoluteFile();
      BuildConfiguration appConfiguration = buildConfiguration.getWithTarget(appTarget);
      // Short-circuit order matters: executable is assigned only inside this condition, and any
      // null among the three aborts the launch before executable is used.
      if (targetBuildDir == null || appConfiguration == null ||
          ((executable = appConfiguration.getExecutableFile()) == null)) {
        throw new ExecutionException(AppCodeBundle.message("dialog.message.incorrect.test.configuration"));
      }
      // The host is the parent of the target build directory, so a build dir of /x/y/z gives a
      // host of /x/y.
      testHost = targetBuildDir.getParentFile();
      // Under coverage, only the application executable is registered for the coverage composer,
      // not the test bundle.
      if (state.getRunnerSettings() instanceof CoverageRunnerData)
        context.putUserData(LLVMCoverageComposer.EXECUTABLES_KEY, Collections.singleton(executable.getPath()));
    } else {
      // For non-UI tests the TEST_HOST path is used unchanged as both the host and the executable
      // to run.
      testHost = buildConfiguration.getBuildSetting("TEST_HOST").getAbsoluteFile();
      executable = testHost;
    }
    // The scope and session UUID taken from the state travel into the installer, so the installed
    // run shares this session.
    return new AppCodeOCUnitTestBundleInstaller(
      myConfiguration, state.getEnvironment(), buildConfiguration, testHost, executable, runWithArch, params, testScope, sessionIdentifier, context);
  }

  @Override
  protected TextConsoleBuilder createConsoleBuilder(@NotNull CommandLineState state,
                                                    @NotNull Project project,
                                                    @NotNull Set<File> binariesForStackTraces,
                                                    @NotNull BuildDestination destination) {
    // The anonymous subclass sets two flags on the properties before the base console is built
    // from them.
    return new OCTestConsoleBuilder(project, (CidrTestCommandLineState)state, binariesForStackTraces, destination) {
      @NotNull
      @Override
      public ConsoleView createConsole(@NotNull ConfigurationType configType, @NotNull SMTRunnerConsoleProperties consoleProperties) {
        ((OCUnitConsoleProperties)consoleProperties).setStdErrExists(isStdErrExists());
        ((OCUnitConsoleProperties)consoleProperties).setAllTests("All".equals(getTestScopeAsString()));
        // The all-tests flag is true only when the scope string is exactly "All".
        return super.createConsole(configType, consoleProperties);
      }
    };
  }

  @NotNull
  @Override
  protected CidrDebugProcess createDebugProcess(@NotNull CommandLineState state,
                                                @NotNull AppCodeRunParameters runParameters,
                                                @NotNull BuildConfiguration buildConfiguration,
                                                @NotNull XDebugSession session) throws ExecutionException {
    CidrDebugProcess debugProcess = super.createDebugProcess(state, runParameters, buildConfiguration, session);
    // Extra symbols are added only for the iOS platform type, and only when a product file exists.
    if (runParameters.getDestination().getPlatform().getType() == ApplePlatform.Type.IOS) {
      final File productFile = buildConfiguration.getProductFile();
      if (productFile != null) {
        // For a product at /p/App.app this adds /p/App.app.dSYM and the binary /p/App.app/App,
        // named after the product without its extension.
        debugProcess.addSymbolsFile(
          new File(productFile.getAbsolutePath() + ".dSYM"),
          new File(productFile.getAbsolutePath(), FileUtilRt.getNameWithoutExtension(productFile.getName())));
      }
    }
    // Session listeners go onto the fully built debug process, after any symbols are registered.
    applyListener(debugProcess, (AppCodeOCUnitCommandLineState)state);
    return debugProcess;
  }

  @Override
  protected void attachProcessListeners(@NotNull CommandLineState state,
                                        @NotNull ProcessHandler handler,
                                        boolean detachSupported,
                                        boolean reportExitCode,
                                        @NotNull ConfigurationExtensionContext context) throws ExecutionException {
    super.attachProcessListeners(state, handler, detachSupported, reportExitCode, context);
    // The base listeners are attached first, then the UI-test session listener for this state.
    applyListener(handler, (AppCodeOCUnitCommandLineState)state);
  }

  /**
   * The holder is typed as Object because it may be a process handler or a debug process, and it
   * is dispatched by instanceof. Non-UI targets and any other holder type get nothing.
   */
  private void applyListener(@NotNull Object holder, @NotNull AppCodeOCUnitCommandLineState state) {
    PBXTarget target = myConfiguration.getTarget();
    if (target != null && target.isXCUITestTests()) {
      final UUID identifier = state.getTestManagerSessionIdentifier();
      final ExecutionEnvironment env = state.getEnvironment();
      if (holder instanceof AppleSimpleSimulatorProcessHandler) {
        // The listener object is created through Foundation with new and given the UUID as an
        // NSString. The release call after handing it over balances the ownership taken by new.
        final ID listenerInfo = Foundation.invoke("JBSessionListenerInfo", "new");
        Foundation.invoke(listenerInfo, "setUiTestsSessionIdentifier:", Foundation.nsString(identifier.toString()));
        ((AppleSimpleSimulatorProcessHandler)holder).addListenerInfo(listenerInfo);
        Foundation.invoke(listenerInfo, "release");
      }
      else if (holder instanceof AppCodeIPhoneSimulatorDebugProcess) {
        // Besides the listener info, this simulator branch also adds a coordinator delegate. It is
        // tested before the device branch, so a holder matching both types takes this path.
        final ID listenerInfo = Foundation.invoke("JBSessionListenerInfo", "new");
        Foundation.invoke(listenerInfo, "setUiTestsSessionIdentifier:", Foundation.nsString(identifier.toString()));
        ((AppCodeIPhoneSimulatorDebugProcess)holder).addListenerInfo(listenerInfo);
        Foundation.invoke(listenerInfo, "release");
        ((AppCodeIPhoneSimulatorDebugProcess)holder).addCoordinatorDelegate(
          new AppCodeXCTestDebugOperationCoordinatorDelegate(getProject(), env));
      }
      else if (holder instanceof AppCodeIPhoneDebugProcess) {
        ((AppCodeIPhoneDebugProcess)holder).addListener(new AppCodeXCUITestDeviceListener(getProject(), identifier, env));
      }
    }
  }
}
