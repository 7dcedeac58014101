/*
 * Turns an AppCode run configuration into either a plain run process or a debug process for the
 * chosen Apple destination. Both entry points first call createParameters, which resolves the
 * build configuration for the execution target, sets up program arguments, the installer and
 * optional coverage, and then picks the process type by platform. createParameters also stores a
 * CreatedParameters record in the execution environment and replaces the state's console builder.
 * attachProcessListeners and collectAdditionalActions read that record back, so they only work
 * after createParameters has run for the same state. A launcher instance asserts that
 * createParameters is not called a second time.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.SimpleProgramParameters;
import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.ColoredProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.ide.script.IdeScriptException;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.AppleScript;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration.ProductAndExecutable;
import com.jetbrains.cidr.execution.appExtensions.AppExtensionsDebugInfo;
import com.jetbrains.cidr.execution.coverage.AppCodeCoverageConfigurator;
import com.jetbrains.cidr.execution.debugger.AppCodeIPhoneDebugProcess;
import com.jetbrains.cidr.execution.debugger.AppCodeIPhoneSimulatorDebugProcess;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.CidrLocalDebugProcess;
import com.jetbrains.cidr.execution.localization.AppCodeApplicationLanguageController;
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class AppCodeLauncher extends CidrLauncher {
  /**
   * Key under which createParameters stores the CreatedParameters record in the execution
   * environment; CreatedParameters.get reads it back.
   */
  private static final Key<CreatedParameters> CREATED_PARAMETERS = Key.create("CREATED_PARAMETERS");
  /**
   * Read from the execution environment in createDebugProcess; a missing value counts as false,
   * and the result goes to the simulator and device debug processes.
   */
  public static final Key<Boolean> ALLOW_CONCURRENT_SIMULATOR_SESSIONS = Key.create("ALLOW_CONCURRENT_SIMULATOR_SESSIONS");

  @NotNull
  protected final AppCodeRunConfiguration myConfiguration;
  /**
   * Set only on the last step of a successful createParameters, so a call that throws earlier
   * leaves it false and a retry is not flagged by the assertion.
   */
  private boolean myParametersCreated;

  public AppCodeLauncher(@NotNull AppCodeRunConfiguration configuration) {
    myConfiguration = configuration;
  }

  /**
   * Overridable hook; this implementation ignores the state and builds an OCConsoleBuilder from
   * the binaries used to symbolize stack traces.
   */
  protected TextConsoleBuilder createConsoleBuilder(@NotNull final CommandLineState state,
                                                    @NotNull final Project project,
                                                    @NotNull final Set<File> binariesForStackTraces,
                                                    @NotNull final BuildDestination destination) {
    return new OCConsoleBuilder(project, binariesForStackTraces, destination);
  }

  @NotNull
  public Project getProject() {
    return myConfiguration.getProject();
  }

  @NotNull
  public ProcessHandler createProcess(@NotNull CommandLineState state) throws ExecutionException {
    ConfigurationExtensionContext context = new ConfigurationExtensionContext();

    Pair<AppCodeRunParameters, BuildConfiguration> parameters = createParameters(state, true, context);
    ProcessHandler handler = doCreateProcessHandler(parameters.first);
    attachProcessListeners(state, handler, false, true, context);
    return handler;
  }

  @NotNull
  protected ProcessHandler doCreateProcessHandler(@NotNull AppCodeRunParameters parameters) throws ExecutionException {
    // macOS runs the installer's command line locally; iOS and tvOS simulators use the simulator
    // handler; devices and any other platform fall to default and throw the exception built by
    // unsupportedPlatform.
    switch (parameters.getDestination().getPlatform().getType()) {
      case MACOS -> {
        GeneralCommandLine cl = parameters.getInstaller().install();
        return new ColoredProcessHandler(cl);
      }
      case IOS_SIMULATOR, TVOS_SIMULATOR -> {
        return new AppleSimpleSimulatorProcessHandler(myConfiguration.getProject(), parameters, false, false);
      }
      default -> throw myConfiguration.unsupportedPlatform(parameters);
    }
  }

  @NotNull
  public CidrDebugProcess createDebugProcess(@NotNull CommandLineState state, @NotNull XDebugSession session)
      throws ExecutionException {
    ConfigurationExtensionContext context = new ConfigurationExtensionContext();
    Pair<AppCodeRunParameters, BuildConfiguration> parameters = createParameters(state, false, context);
    final CidrDebugProcess process = createDebugProcess(state, parameters.first, parameters.second, session);
    attachProcessListeners(state, process.getProcessHandler(), process.isDetachDefault(), true, context);
    return process;
  }

  @Override
  public void collectAdditionalActions(@NotNull CommandLineState state,
                                       @NotNull ProcessHandler processHandler,
                                       @NotNull ExecutionConsole console,
                                       @NotNull List<? super AnAction> actions) throws ExecutionException {
    // Relies on the record stored by createParameters for this state; the extension manager gets
    // the product file and build configuration from it before the superclass adds its own actions.
    CreatedParameters parameters = CreatedParameters.get(state);
    AppCodeRunConfigurationExtensionManager.getInstance().createAdditionalActions(myConfiguration, parameters.file,
                                                                                  state.getEnvironment(), parameters.buildConfiguration,
                                                                                  console, processHandler, actions);
    super.collectAdditionalActions(state, processHandler, console, actions);
  }

  protected void attachProcessListeners(@NotNull final CommandLineState state, @NotNull final ProcessHandler handler,
                                        final boolean detachSupported, final boolean reportExitCode,
                                        @NotNull final ConfigurationExtensionContext context)
      throws ExecutionException {
    configProcessHandler(handler, detachSupported, reportExitCode, getProject());

    // Read now rather than inside the listener, so the callback holds the record captured at
    // attach time.
    final CreatedParameters parameters = CreatedParameters.get(state);

    // Activation of the launched app is deferred until the handler reports that the process has
    // started.
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull final ProcessEvent event) {
        activate(parameters.parameters, parameters.buildConfiguration);
      }
    });
    AppCodeRunConfigurationExtensionManager.getInstance().attachExtensionsToProcess(myConfiguration, handler, state, context);
  }

  /**
   * Runs inside a read action and does nothing unless the parameters were built with
   * shouldMakeActive true, which this class never returns. macOS brings the built product to front
   * by its product name and the iOS simulator activates Simulator; tvOS simulators and devices are
   * not activated. AppleScript failures are only logged at info level.
   */
  private static void activate(@NotNull final AppCodeRunParameters runParameters,
                               @NotNull final BuildConfiguration buildConfiguration) {
    ApplicationManager.getApplication().runReadAction(() -> {
      if (!runParameters.isMakeActive()) return;

      try {
        ApplePlatform.Type platform = runParameters.getDestination().getPlatform().getType();
        if (platform == ApplePlatform.Type.MACOS) {
          AppleScript.tellWhenRunning("activate", buildConfiguration.getProductName(), false);
        }
        else if (platform == ApplePlatform.Type.IOS_SIMULATOR) {
          AppleScript.tellWhenRunning("activate", "Simulator", false);
        }
      }
      catch (IdeScriptException e) {
        XCLog.LOG.info("cannot activate application", e);
      }
    });
  }

  @NotNull
  protected CidrDebugProcess createDebugProcess(@NotNull CommandLineState state,
                                                @NotNull AppCodeRunParameters parameters,
                                                @NotNull BuildConfiguration buildConfiguration,
                                                @NotNull XDebugSession session)
      throws ExecutionException {
    final Boolean allowConcurrentUnwrapped = ALLOW_CONCURRENT_SIMULATOR_SESSIONS.get(state.getEnvironment());
    // Unboxes the optional flag: null or false both give false, and only an explicit true allows
    // concurrent sessions.
    final boolean allowConcurrent = allowConcurrentUnwrapped != null && allowConcurrentUnwrapped;
    // One filter provider, rooted at the project's base directory, is shared by whichever debug
    // process kind is built below.
    final ConsoleFilterProvider backendFilterProvider =
      new CidrDebugConsoleFilterProvider(null, OCConsoleBuilder.getProjectBaseDir(getProject()));
    // The four-argument createDebugProcess reads state.getConsoleBuilder(), which createParameters
    // has already replaced with the builder from createConsoleBuilder.
    BuildDestination buildDestination = parameters.getDestination();
    switch (buildDestination.getPlatform().getType()) {
      case MACOS: {
        return new CidrLocalDebugProcess(parameters, session, state.getConsoleBuilder(), backendFilterProvider);
      }
      case IOS_SIMULATOR:
      case TVOS_SIMULATOR: {
        return new AppCodeIPhoneSimulatorDebugProcess(parameters, session, state.getConsoleBuilder(),
                                                      backendFilterProvider, allowConcurrent);
      }
      case IOS:
      case TVOS: {
        // Device debugging also needs the concrete device, taken from the destination through
        // getDeviceSafe.
        return new AppCodeIPhoneDebugProcess(parameters, buildDestination.getDeviceSafe(), session, state.getConsoleBuilder(),
                                             backendFilterProvider, allowConcurrent);

      }
      default: {
        throw myConfiguration.unsupportedPlatform(parameters);
      }
    }
  }

  @NotNull
  public AppCodeRunParameters createParametersForInstruments(@NotNull CommandLineState state) throws ExecutionException {
    // Builds parameters with runWithArch false and a fresh extension context and returns only the
    // run parameters; the once-per-launcher assertion still applies.
    return createParameters(state, false, new ConfigurationExtensionContext()).getFirst();
  }

  @TestOnly
  public Pair<AppCodeRunParameters, BuildConfiguration> createParametersInTests(@NotNull CommandLineState state) throws ExecutionException {
    return createParameters(state, false, new ConfigurationExtensionContext());
  }

  @NotNull
  private Pair<AppCodeRunParameters, BuildConfiguration> createParameters(@NotNull CommandLineState state,
                                                                          boolean runWithArch,
                                                                          @NotNull ConfigurationExtensionContext context)
      throws ExecutionException {
    // The flag is checked first, before any build work is done.
    XCLog.LOG.assertTrue(!myParametersCreated, "createParameters() has already been called");

    final BuildConfigurationProblems problems = new BuildConfigurationProblems();
    ExecutionTarget executionTarget = state.getExecutionTarget();
    final BuildDestination destination = AppCodeExecutionTarget.getDestinationSafe(executionTarget);
    final BuildConfiguration buildConfig = myConfiguration.getBuildConfiguration(destination, problems);
    // When no build configuration can be resolved for the destination, the launch fails with the
    // problems collected while resolving it.
    if (buildConfig == null) {
      throw new ExecutionException(problems.getText());
    }
    final ProductAndExecutable runProductAndExecutable = getRunProductAndExecutable(buildConfig);

    final CidrProgramParameters params = new CidrProgramParameters();
    // Working directory defaults to the product's parent directory, for example a product at
    // build/Debug/App.app gives build/Debug. Language and region arguments are appended after the
    // standard program parameters. Paths are first resolved against the build configuration's raw
    // build settings and only then passed to the default expansion.
    final CidrProgramParametersConfigurator configurator = new CidrProgramParametersConfigurator() {
      @Override
      protected String getDefaultWorkingDir(@NotNull final Project project) {
        return runProductAndExecutable.product.getParent();
      }

      @Override
      public void configureConfiguration(@NotNull SimpleProgramParameters parameters,
                                         @NotNull CommonProgramRunConfigurationParameters configuration) {
        super.configureConfiguration(parameters, configuration);
        List<String> applicationLanguageArguments = AppCodeApplicationLanguageController.getCmdLanguageAndRegionSimulationArguments(
            myConfiguration.getApplicationLanguage(), myConfiguration.getApplicationRegion());
        parameters.getProgramParametersList().addAll(applicationLanguageArguments);
      }

      @Override
      protected String expandPath(@Nullable String path,
                                  @Nullable com.intellij.openapi.module.Module module,
                                  @NotNull Project project) {
        if (path != null) {
          path = XCBuildSettings.getRawBuildSettings(buildConfig.getConfiguration()).resolveText(path);
        }

        return super.expandPath(path, module, project);
      }
    };

    configurator.configureConfiguration(params, myConfiguration);
    // Device launches do not inherit the IDE's environment variables; local and simulator runs
    // keep the default.
    if (destination.isDevice()) {
      params.setPassParentEnvs(false);
    }

    final AppCodeInstaller installer = getInstaller(state, buildConfig, runProductAndExecutable, params, runWithArch, context);
    // The installer is created before this check because the coverage configurator receives it;
    // only the executor with id "Coverage" triggers that setup.
    if (state.getEnvironment().getExecutor().getId().equals("Coverage")) {
      AppCodeCoverageConfigurator.configureCoverage(myConfiguration, destination, runProductAndExecutable, installer, context);
    }

    final LocationScenarioReference locationScenarioReference;
    // Location simulation is used only when the flag is Boolean.TRUE; null or false means no
    // scenario.
    if (myConfiguration.getIsLocationSimulationAllowed() == Boolean.TRUE) {
      locationScenarioReference = myConfiguration.getLocationScenarioReference();
    } else {
      locationScenarioReference = null;
    }
    final LocationScenarioReference finalLocationScenarioReference;
    // A scenario that is no longer valid for the build's project is dropped to null instead of
    // failing the launch.
    if (locationScenarioReference != null && !locationScenarioReference.isValid(buildConfig.getProject())) {
      finalLocationScenarioReference = null;
    } else {
      finalLocationScenarioReference = locationScenarioReference;
    }

    // The extension debug info is consumed once per launch
    AppExtensionsDebugInfo appExtensionsDebugInfo = AppCodeRunConfiguration.APPLICATION_EXTENSION_DEBUG_INFO_KEY.get(myConfiguration);
    AppCodeRunConfiguration.APPLICATION_EXTENSION_DEBUG_INFO_KEY.set(myConfiguration, null);
    // shouldMakeActive() is captured here, and activate later checks it through isMakeActive.
    final AppCodeRunParameters parameters =
      new AppCodeRunParameters(destination, installer, buildConfig, shouldMakeActive(), finalLocationScenarioReference, appExtensionsDebugInfo);
    // Stored in the environment so that attachProcessListeners and collectAdditionalActions can
    // find the build configuration, product file and parameters for this launch.
    state.getEnvironment()
      .putUserData(CREATED_PARAMETERS, new CreatedParameters(buildConfig, runProductAndExecutable.product, parameters));

    // The installer's binary files are handed to the console builder for stack traces, and the
    // state's builder is replaced before any process or debug process is created.
    final TextConsoleBuilder cb = createConsoleBuilder(state, myConfiguration.getProject(), parameters.getInstaller().getBinaryFiles(),
                                                       parameters.getDestination());
    state.setConsoleBuilder(cb);
    // Marked only after every step above has succeeded.
    myParametersCreated = true;
    return Pair.create(parameters, buildConfig);
  }

  /**
   * Overridable hook; passes the product and the executable separately to the installer along with
   * runWithArch and the extension context.
   */
  protected AppCodeInstaller getInstaller(@NotNull CommandLineState state,
                                          @NotNull BuildConfiguration buildConfiguration,
                                          @NotNull ProductAndExecutable productAndExecutable,
                                          @NotNull CidrProgramParameters params,
                                          boolean runWithArch, @NotNull ConfigurationExtensionContext context)
      throws ExecutionException {
    return new AppCodeInstaller(myConfiguration, state.getEnvironment(), buildConfiguration,
                                productAndExecutable.product, productAndExecutable.executable,
                                runWithArch, params, context);
  }

  @NotNull
  protected ProductAndExecutable getRunProductAndExecutable(@NotNull BuildConfiguration buildConfig) throws ExecutionException {
    // Pairs the product file with the executable file and records the target name, all from the
    // resolved build configuration.
    return new ProductAndExecutable(buildConfig.getProductFile(), buildConfig.getExecutableFile(), buildConfig.getTarget().getName());
  }

  @SuppressWarnings({"MethodMayBeStatic", "BooleanMethodIsAlwaysInverted"})
  protected boolean shouldMakeActive() {
    return false;
  }

  /**
   * Holds the build configuration, product file and run parameters of one launch, written once by
   * createParameters.
   */
  private static class CreatedParameters {
    @NotNull
    private final BuildConfiguration buildConfiguration;
    @NotNull
    private final File file;
    @NotNull
    private final AppCodeRunParameters parameters;

    CreatedParameters(@NotNull BuildConfiguration buildConfiguration,
                      @NotNull File file,
                      @NotNull AppCodeRunParameters parameters) {
      this.buildConfiguration = buildConfiguration;
      this.file = file;
      this.parameters = parameters;
    }

    @NotNull
    public static CreatedParameters get(@NotNull CommandLineState state) {
      // Fails the assertion when createParameters has not stored a record in this state's
      // environment.
      final CreatedParameters result = state.getEnvironment().getUserData(CREATED_PARAMETERS);
      XCLog.LOG.assertTrue(result != null, "created parameters have not been set");
      return result;
    }
  }
}
