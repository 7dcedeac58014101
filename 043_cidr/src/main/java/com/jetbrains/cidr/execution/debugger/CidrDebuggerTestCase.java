/*
 * Base for debugger backend tests: it builds a test project, starts a debugger driver through the
 * debugging fixture, loads an executable for launch, attach or remote debugging, and checks stack
 * frames. setUp opens the project, creates its markup and builds it, and setUpFixtures picks the
 * target with the "Debug" build type. A test then calls a startDriver or startDriverAndLaunch
 * variant, which stores the driver in myDriver; the load methods store the inferior in myInferior,
 * and the inferior is started only after the load. tearDown stops the driver and disposes launched
 * processes, records any failure as suppressed, and always runs the base teardown. Expectations
 * that differ between GDB and LLDB are chosen from myBackend.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.TestLoggerFactory;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.FutureResult;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrDebugTestDataFixture;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrProjectMarkup;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.TrivialInstaller;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.HandlerAdapter;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.HostMachine;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrDebuggerTestCase<PROJECT_FIXTURE extends CidrProjectFixture, EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>, DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>, PROJECT_MARKUP extends CidrProjectMarkup>
  extends CidrTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CidrCodeInsightFixture> {
  public static final String DEFAULT_BUILD_TYPE = "Debug";
  public static final String LOCALHOST_4242 = "localhost:4242";
  /**
   * Used with matches(), so the whole trimmed output line must fit, e.g. "Process /tmp/app
   * created; pid = 1234"; group 1 captures the digits.
   */
  public static final Pattern GDBSERVER_TARGET_PID_PATTERN = Pattern.compile("Process .* created; pid = (\\d+)");
  /**
   * isExternalLLDB counts LLDB as external unless this user-data value is exactly Boolean.TRUE, so
   * an unset key also means external.
   */
  public static final Key<Boolean> IS_BUNDLED_LLDB = Key.create("IS_BUNDLED_LLDB");

  /**
   * Set by startDriver from the fixture and cleared by stopDebugDriver; the load methods
   * dereference it, so a driver must be started before any of them runs.
   */
  protected DebuggerDriver myDriver;
  /**
   * Assigned by loadApp, loadAppForAttach or loadForRemote; start() is called on it by the launch
   * and attach helpers, so a load must come first.
   */
  protected DebuggerDriver.Inferior myInferior;
  protected DebuggerDriverKind myBackend;
  protected String myTargetName;
  /**
   * Holds cleanup actions for processes started by launchApp; tearDown disposes them in insertion
   * order after stopping the driver.
   */
  private final List<Disposable> myDisposables = new SmartList<>();

  protected PROJECT_MARKUP myProjectMarkup;
  protected CidrTestProjectDescription myTestProjectDescription;

  /**
   * Passed unchanged both to createDriverConfiguration and to the fixture's startDriver, so
   * configuration queries and the running driver see the same command-line hook.
   */
  @Nullable
  protected Function.Mono<GeneralCommandLine> myDriverCommandLineConfigurator = null;

  @Override
  @NotNull
  protected CidrTestDataFixture createTestDataFixture() {
    return new CidrDebugTestDataFixture();
  }

  @NotNull
  protected DebuggerDriverConfiguration createDriverConfiguration() {
    // Each call creates a new configuration, so isExternalLLDB and isAttachSupported query a fresh
    // object rather than the running driver.
    return myDebuggingFixture.createDriverConfiguration(myDriverCommandLineConfigurator);
  }

  @NotNull
  protected Installer createInstaller(GeneralCommandLine cl) {
    return new TrivialInstaller(cl);
  }

  protected void startDriver() throws ExecutionException {
    // The cast picks the Handler overload; a bare null would also fit the Function overload and be
    // ambiguous.
    startDriver((DebuggerDriver.Handler)null);
  }

  protected void startDriver(@Nullable DebuggerDriver.Handler handler) throws ExecutionException {
    startDriver(handler, null);
  }

  @Contract("!null -> !null;  null ->  null")
  protected <T> BlockingQueue<T> startDriver(@Nullable java.util.function.Function<CidrDebuggingFixture.DriverEvent, T> eventFilter) throws ExecutionException {
    return startDriver(null, eventFilter);
  }

  @Contract("_, !null -> !null; _,  null ->  null")
  protected <T> BlockingQueue<T> startDriver(@Nullable DebuggerDriver.Handler handler,
                                             @Nullable java.util.function.Function<CidrDebuggingFixture.DriverEvent, T> eventFilter)
    throws ExecutionException {
    // The fixture owns the driver; the field is refreshed from it afterwards, and the queue is
    // null when no event filter was given.
    final BlockingQueue<T> eventQueue = myDebuggingFixture.startDriver(handler, myDriverCommandLineConfigurator, eventFilter);
    myDriver = myDebuggingFixture.getDriver();
    return eventQueue;
  }

  protected void stopDebugDriver() throws Exception {
    // The field is cleared before the fixture stops the driver, so it is null even if stopping
    // throws.
    myDriver = null;
    myDebuggingFixture.stopDebugDriver();
  }

  protected void addDriverHandler(@NotNull DebuggerDriver.Handler handler) {
    myDebuggingFixture.addDriverHandler(handler);
  }

  @NotNull
  protected BlockingQueue<String> spyOnOutputLines() {
    return myDebuggingFixture.spyOnOutputLines();
  }

  @NotNull
  protected String getTestExecutablePath() throws Exception {
    // Resolved from the target name given to the constructor.
    return myExecutionFixture.getTestExecutablePath(myTargetName);
  }
  
  @NotNull
  protected abstract PROJECT_MARKUP createProjectMarkup(@NotNull VirtualFile projectDir) throws Exception;

  protected void buildConfiguration() throws Exception {
    myExecutionFixture.buildIfNeeded();
  }

  /**
   * Only stores the arguments; the fixtures are not set up yet, so nothing here may touch them.
   */
  public CidrDebuggerTestCase(@NotNull final DebuggerDriverKind backend,
                              @NotNull final String targetName,
                              @NotNull final CidrTestProjectDescription testProjectDescription) {
    myBackend = backend;
    myTargetName = targetName;

    myTestProjectDescription = testProjectDescription;
  }

  @NotNull
  public String getTestProjectRootPath() {
    return myProjectFixture.getProjectDir().getPath();
  }

  @Nullable
  @Contract("!null, !null -> !null")
  protected <TYPE> TYPE selectDriver(TYPE gdb, TYPE lldb) {
    return myBackend == DebuggerDriverKind.LLDB ? lldb : gdb;
  }

  @Nullable
  @Contract("!null, !null -> !null")
  @RegExp
  protected String selectDriverRegExp(@RegExp String gdb, @RegExp String lldb) {
    return myBackend == DebuggerDriverKind.LLDB ? lldb : gdb;
  }
  
  protected boolean isExternalLLDB() {
    // A configuration of any type other than LLDBDriverConfiguration answers false.
    DebuggerDriverConfiguration configuration = createDriverConfiguration();
    if (configuration instanceof LLDBDriverConfiguration) {
      return !Boolean.TRUE.equals(configuration.getUserData(IS_BUNDLED_LLDB));
    }
    return false;
  }

  @Override
  protected boolean runInDispatchThread() {
    return false;
  }

  @Override
  protected boolean shouldRunTest() {
    // All three must hold; a target whose name contains "libcxx" runs only on macOS.
    return super.shouldRunTest() &&
           CidrDebuggingFixture.shouldRunTest(myBackend, getName(), getClass()) &&
           (!isTargetLibcxx() || SystemInfo.isMac);
  }

  protected boolean isTargetLibcxx() {
    // Case-insensitive, so a name such as "LibCxxTests" also matches.
    return StringUtil.containsIgnoreCase(myTargetName, "libcxx");
  }
  
  protected boolean isMSVCRuntime() {
    // True only for the LLDB backend on Windows.
    return SystemInfo.isWindows && myBackend == DebuggerDriverKind.LLDB;
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // The project must exist before its directory can be handed to createProjectMarkup.
    myProjectFixture.initProject(myTestProjectDescription);

    // If markup creation or the build throws, the project is closed here before the exception is
    // rethrown, so a failed setUp does not leave it open.
    try {
      myProjectMarkup = createProjectMarkup(myProjectFixture.getProjectDir());
      buildConfiguration();
    }
    catch (Exception e) {
      myProjectFixture.closeProject();
      throw e;
    }

    if (IS_UNDER_TEAMCITY) {
      enableDebugLogging();
    }
  }

  private void enableDebugLogging() {
    // Skipped when debug output is already on; otherwise logging is enabled for the debugger
    // package, scoped to the test root disposable, and the start message is logged after that so
    // it marks this test in the debug log.
    if (!CidrDebuggerLog.LOG.isDebugEnabled()) {
      String testStartedLogMessage = "Starting " + getClass().getName() + '.' + getName();
      TestLoggerFactory.enableDebugLogging(getTestRootDisposable(), "#" + CidrDebuggerLog.class.getPackage().getName());
      CidrDebuggerLog.LOG.info(testStartedLogMessage);
    }
  }

  @Override
  protected void tearDown() throws Exception {
    // The inner finally runs the disposables even if stopping the driver throws, and any Throwable
    // from either is added as suppressed so super.tearDown still runs; if one disposable throws,
    // the rest of the list is skipped.
    try {
      try {
        stopDebugDriver();
      }
      finally {
        for (Disposable each : myDisposables) {
          each.dispose();
        }
      }
    }
    catch (Throwable e) {
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  @Override
  protected void setUpFixtures() throws Exception {
    super.setUpFixtures();
    // The target and build type are chosen only after the base fixtures exist.
    myExecutionFixture.initTargetAndConfiguration(myTargetName, DEFAULT_BUILD_TYPE);
  }

  public static boolean supportsInputOutputOnWindows() {
    return true;
  }

  protected boolean isAttachSupported() {
    return createDriverConfiguration().isAttachSupported();
  }

  protected boolean isRemoteDebugSupported() {
    // Remote debugging needs a local host machine and the GDB backend, and is never reported on
    // macOS.
    if (SystemInfo.isMac) return false;
    return !getEnvironment().getHostMachine().isRemote() && myBackend == DebuggerDriverKind.GDB;
  }

  protected boolean isGdbEvaluationExecutingExtraTimesOnStepping() {
    return myBackend == DebuggerDriverKind.GDB;
  }

  protected boolean isGdbOnMacOsSierraWithBrokenArgsPassing() {
    return myBackend == DebuggerDriverKind.GDB && SystemInfo.isMacOSSierra;
  }

  protected int mainThreadID() {
    // Returns 2 for GDB on macOS Sierra and 1 in every other case.
    return myBackend == DebuggerDriverKind.GDB && SystemInfo.isMacOSSierra ? 2 : 1;
  }

  protected boolean isDisasmSupported() {
    return true;
  }

  public boolean supportsOCDebugging() {
    return myDebuggingFixture.supportsOCDebugging();
  }

  public boolean supportsExceptionCatchBreakpoints() {
    // False only for LLDB on Windows.
    return myBackend != DebuggerDriverKind.LLDB || !SystemInfo.isWindows;
  }

  protected boolean steppingWorksWellWithLibcDebugInfo() {
    return false;
  }

  protected void startDriverAndLaunch() throws Exception {
    // Every startDriverAndLaunch overload ends in the GeneralCommandLine variant; a null params
    // string builds a command line with no arguments.
    startDriverAndLaunch(driver -> { });
  }

  protected void startDriverAndLaunch(@Nullable ThrowableConsumer<? super DebuggerDriver, ? extends Exception> afterLoadBeforeLaunch)
    throws Exception {
    // The cast selects the String overload, since null would also fit the event-filter overload.
    startDriverAndLaunch((String)null, afterLoadBeforeLaunch);
  }

  protected void startDriverAndLaunch(@Nullable String params) throws Exception {
    startDriverAndLaunch(params, driver -> { });
  }

  protected void startDriverAndLaunch(@Nullable String params,
                                      @Nullable ThrowableConsumer<? super DebuggerDriver, ? extends Exception> afterLoadBeforeLaunch)
    throws Exception {
    startDriverAndLaunch(params, null, afterLoadBeforeLaunch);
  }

  @Contract("!null -> !null;  null ->  null")
  protected <T> BlockingQueue<T> startDriverAndLaunch(@Nullable java.util.function.Function<CidrDebuggingFixture.DriverEvent, T> eventFilter)
    throws Exception {
    return startDriverAndLaunch(eventFilter, driver -> { });
  }

  @Contract("!null, _ -> !null;  null, _ ->  null")
  protected <T> BlockingQueue<T> startDriverAndLaunch(@Nullable java.util.function.Function<CidrDebuggingFixture.DriverEvent, T> eventFilter,
                                                      @Nullable ThrowableConsumer<? super DebuggerDriver, ? extends Exception> afterLoadBeforeLaunch)
    throws Exception {
    return startDriverAndLaunch((String)null, eventFilter, afterLoadBeforeLaunch);
  }

  @Contract("_, !null -> !null; _,  null ->  null")
  protected <T> BlockingQueue<T> startDriverAndLaunch(@Nullable String params,
                                                      @Nullable java.util.function.Function<CidrDebuggingFixture.DriverEvent, T> eventFilter)
    throws Exception {
    return startDriverAndLaunch(params, eventFilter, driver -> { });
  }

  @Contract("_, !null, _ -> !null; _,  null, _ ->  null")
  protected <T> BlockingQueue<T> startDriverAndLaunch(@Nullable String params,
                                                      @Nullable java.util.function.Function<CidrDebuggingFixture.DriverEvent, T> eventFilter,
                                                      @Nullable ThrowableConsumer<? super DebuggerDriver, ? extends Exception> afterLoadBeforeLaunch)
    throws Exception {
    // The argument is evaluated first, so the executable path and command line are built before
    // the driver starts, and a failure there leaves no driver running.
    return startDriverAndLaunch(createCommandLine(params), eventFilter, afterLoadBeforeLaunch);
  }

  @Contract("_, !null, _ -> !null; _,  null, _ ->  null")
  protected <T> BlockingQueue<T> startDriverAndLaunch(@NotNull GeneralCommandLine cl,
                                                      @Nullable java.util.function.Function<CidrDebuggingFixture.DriverEvent, T> eventFilter,
                                                      @Nullable ThrowableConsumer<? super DebuggerDriver, ? extends Exception> afterLoadBeforeLaunch)
    throws Exception {
    // Order matters: the driver starts, the app is loaded to create myInferior, the callback (for
    // example one from withBreakpoint) runs while the inferior is loaded but not running, and only
    // then is it started.
    BlockingQueue<T> events = startDriver(eventFilter);
    loadApp(cl);
    if (afterLoadBeforeLaunch != null) {
      afterLoadBeforeLaunch.consume(myDriver);
    }
    myInferior.start();
    return events;
  }

  @NotNull
  protected static ThrowableConsumer<DebuggerDriver, Exception> withBreakpoint(@NotNull VirtualFile file, int line) {
    return withBreakpoint(file.getPath(), line);
  }

  @NotNull
  protected static ThrowableConsumer<DebuggerDriver, Exception> withBreakpoint(@NotNull String fileName, int line) {
    // The returned consumer adds the breakpoint when run, usually as the afterLoadBeforeLaunch
    // callback.
    return driver -> driver.addBreakpoint(fileName, line);
  }

  protected GeneralCommandLine createCommandLine(@Nullable String params) throws Exception {
    return createCommandLine(getTestExecutablePath(), params);
  }

  protected GeneralCommandLine createCommandLine(String exePath, @Nullable String params) throws Exception {
    // The string is split on spaces, so "a b" becomes two arguments and one argument cannot
    // contain a space; null keeps the command line argument-free.
    return createCommandLine(exePath, params == null ? null : StringUtil.split(params, " "));
  }

  protected GeneralCommandLine createCommandLine(@Nullable List<String> params) throws Exception {
    return createCommandLine(getTestExecutablePath(), params);
  }

  protected GeneralCommandLine createCommandLine(String exePath, @Nullable List<String> params) throws Exception {
    // The working directory becomes the executable's parent folder, NSUnbufferedIO is set to YES,
    // and the tool environment prepares the command line last so it sees the finished settings.
    GeneralCommandLine cl = new GeneralCommandLine().withCharset(Charset.forName("utf-8"));

    cl.setExePath(exePath);
    cl = cl.withWorkDirectory(new File(cl.getExePath()).getParent());
    if (params != null) {
      cl.addParameters(params);
    }
    cl.getEnvironment().put("NSUnbufferedIO", "YES");
    myDebuggingFixture.getEnvironment().prepare(cl, CidrToolEnvironment.PrepareFor.RUN);
    return cl;
  }

  protected Pair<ProcessHandler, Integer> launchAppAndAttach(@Nullable String params) throws Exception {
    return launchAppAndAttach(params, null);
  }

  protected Pair<ProcessHandler, Integer> launchAppAndAttach(@Nullable String params,
                                                             @Nullable ThrowableRunnable<? extends Exception> beforeAttach)
    throws Exception {
    // The app runs as its own process first; the driver, which must already be started, attaches
    // by pid, then beforeAttach runs before the inferior starts.
    Pair<ProcessHandler, Integer> result = launchApp(params);
    loadAppForAttach(result.second);
    if (beforeAttach != null) {
      beforeAttach.run();
    }
    myInferior.start();
    return result;
  }

  protected Pair<ProcessHandler, Integer> launchApp(@Nullable String params) throws Exception {
    final GeneralCommandLine cl = createCommandLine(params);
    final BaseProcessHandler handler = getEnvironment().getHostMachine().createProcess(cl, false, true);
    // The pid is read before startNotify begins delivering output events.
    final int pid = getProcessId(cl, handler);

    // Registered in myDisposables so tearDown destroys the app even when the test fails.
    myDisposables.add((Disposable)() -> {
      handler.destroyProcess();
    });

    handler.startNotify();

    return Pair.create(handler, pid);
  }

  @NotNull
  protected CidrToolEnvironment getEnvironment() {
    return myDebuggingFixture.getEnvironment();
  }

  protected int getProcessId(@NotNull final GeneralCommandLine cl, @NotNull final BaseProcessHandler handler) throws Exception {
    final HostMachine host = getEnvironment().getHostMachine();
    // On a remote host the first listed process whose command line begins with the executable path
    // wins; -1 means none matched.
    if (host.isRemote()) {
      for (ProcessInfo info : host.getProcessList()) {
        if (info.getCommandLine().startsWith(cl.getExePath())) {
          return info.getPid();
        }
      }
      return -1;
    }
    else {
      // A local host reads the pid straight from the OS process.
      return OSProcessUtil.getProcessID(handler.getProcess());
    }
  }

  protected void loadApp() throws Exception {
    loadApp((String)null);
  }

  protected void loadApp(@Nullable String params) throws Exception {
    loadApp(createCommandLine(params));
  }

  protected void loadApp(@NotNull GeneralCommandLine cl) throws Exception {
    // The architecture id comes from the debugging fixture.
    myInferior = myDriver.loadForLaunch(createInstaller(cl), myDebuggingFixture.getArchitectureType().getId());
  }

  protected void loadAppForAttach(int pid) throws Exception {
    myInferior = myDriver.loadForAttach(pid);
  }

  protected Pair<File, OSProcessHandler> launchRemoteApp(@Nullable String params) throws Exception {
    final GeneralCommandLine appCommandLine = createCommandLine(params);
    final File gdbserver = myDebuggingFixture.getGdbserverExecutable();
    final GeneralCommandLine cl = new GeneralCommandLine();

    // The environment is prepared before the executable path and arguments are set.
    myDebuggingFixture.getEnvironment().prepare(cl, CidrToolEnvironment.PrepareFor.RUN);

    cl.setExePath(gdbserver.getPath());
    // The resulting command is "--once localhost:4242 <exe> [--] <args>", with the exe path in
    // forward-slash form and "--" added only on Windows.
    cl.addParameters("--once", LOCALHOST_4242);
    cl.addParameter(FileUtil.toSystemIndependentName(appCommandLine.getExePath()));
    if (SystemInfo.isWindows) {
      cl.addParameter("--");
    }
    cl.addParameters(appCommandLine.getParametersList().getParameters());

    CidrDebuggerLog.LOG.debug("Starting test gdbserver: " + cl.getCommandLineString());

    // Completed by whichever comes first: a pid line, or termination storing the negated exit
    // code, so exit code 1 yields -1; the synchronized check-then-set lets only the first writer
    // set the result.
    final FutureResult<Integer> pidResult = new FutureResult<>();
    final OSProcessHandler handler = new OSProcessHandler(cl);
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        final String text = StringUtil.trimEnd(event.getText(), "\n");
        CidrDebuggerLog.LOG.debug("gdbserver>" + text);
        final Matcher pidMatcher = GDBSERVER_TARGET_PID_PATTERN.matcher(text);
        if (pidMatcher.matches()) {
          setPid(Integer.parseInt(pidMatcher.group(1)));
        }
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        final int exitCode = event.getExitCode();
        CidrDebuggerLog.LOG.debug("gdbserver finished, exit code: " + exitCode);
        setPid(-exitCode);
      }

      private void setPid(int result) {
        synchronized (pidResult) {
          if (!pidResult.isDone()) {
            pidResult.set(result);
          }
        }
      }
    });

    // On test disposal gdbserver gets up to 3000 ms to finish by itself before it is destroyed.
    Disposer.register(getTestRootDisposable(), () -> {
      if (!CidrDebuggingFixture.waitFor(handler, 3000)) {
        handler.destroyProcess();
      }
    });

    handler.startNotify();

    // Null after the 3000 ms wait means no pid arrived; otherwise the assertion rejects values not
    // above zero (exit code 0 gives 0), and a kill of the target pid is registered for disposal.
    final Integer pid = CidrDebuggingFixture.waitFor(pidResult, 3000);
    if (pid != null) {
      assertTrue("gdbserver exited with code " + -pid, pid > 0);
      Disposer.register(getTestRootDisposable(), () -> OSProcessUtil.killProcess(pid));
    }
    else {
      CidrDebuggerLog.LOG.warn("Couldn't retrieve target process PID from gdbserver output");
    }

    // Returns the target executable file together with the gdbserver handler.
    return Pair.create(new File(appCommandLine.getExePath()), handler);
  }

  protected void loadForRemote(@NotNull String connectionString,
                               @Nullable File symbolFile,
                               @NotNull List<DebuggerDriver.PathMapping> pathMappings)
    throws ExecutionException {
    // The cast means this works only when the GDB backend is running; any other driver fails with
    // ClassCastException.
    myInferior = ((GDBDriver)myDriver).loadForRemote(connectionString, symbolFile, new File("/"), pathMappings);
  }

  @SuppressWarnings("Contract")
  @NotNull
  protected Pair<GeneralCommandLine, String> createPrintArgsCommandLineAndExpectedOutput(String... args) throws Exception {
    // "printArgs" is prepended as the first parameter, and the expected output numbers every
    // parameter from 1, e.g. ("a", "b") gives "1: printArgs\n2: a\n3: b\n".
    args = ArrayUtil.prepend("printArgs", args);
    StringBuilder outputBuilder = new StringBuilder();
    for (int i = 0; i < args.length; i++) {
      outputBuilder.append(i + 1).append(": ").append(args[i]).append("\n");
    }
    return Pair.create(createCommandLine(Arrays.asList(args)), outputBuilder.toString());
  }

  /**
   * The overloads fill in a null function pattern and hasProgramCounter = true, turn a VirtualFile
   * into its path, and all end in the fixture's check.
   */
  public void assertFrame(LLFrame frame,
                          @Nullable Integer frameNum,
                          @Nullable VirtualFile file,
                          @Nullable Integer lineNum) {
    assertFrame(frame, frameNum, file, lineNum, null);
  }

  public void assertFrame(LLFrame frame,
                          @Nullable Integer frameNum,
                          @Nullable VirtualFile file,
                          @Nullable Integer lineNum,
                          @Nullable @RegExp String funcPattern) {
    assertFrame(frame, frameNum, file, lineNum, funcPattern, true);
  }

  public void assertFrame(LLFrame frame,
                          @Nullable Integer frameNum,
                          @Nullable VirtualFile file,
                          @Nullable Integer lineNum,
                          @Nullable @RegExp String funcPattern,
                          boolean hasProgramCounter) {
    assertFrame(frame, frameNum, file == null ? null : file.getPath(), lineNum, funcPattern, hasProgramCounter);
  }

  public void assertFrame(LLFrame frame, @Nullable Integer frameNum, @Nullable String fileName, @Nullable Integer lineNum) {
    assertFrame(frame, frameNum, fileName, lineNum, null);
  }

  public void assertFrame(LLFrame frame,
                           @Nullable Integer frameNum,
                           @Nullable String fileName,
                           @Nullable Integer lineNum,
                           @Nullable @RegExp String funcPattern) {
    assertFrame(frame, frameNum, fileName, lineNum, funcPattern, true);
  }


  public void assertFrame(LLFrame frame, 
                          @Nullable Integer frameNum, 
                          @Nullable String fileName, 
                          @Nullable Integer lineNum, 
                          @Nullable @RegExp String funcPattern,
                          boolean hasProgramCounter) {
    myDebuggingFixture.assertFrame(frame, frameNum, fileName, lineNum, funcPattern, hasProgramCounter);
  }

  @NotNull
  public String getExpectedSourceFilePath(@NotNull VirtualFile file) {
    return getExpectedSourceFilePath(file.getPath());
  }

  @NotNull
  public String getExpectedSourceFilePath(@NotNull String path) {
    // For LLDB on Windows the expected path is lower-cased with Locale.ROOT, e.g.
    // "C:/Src/Main.cpp" becomes "c:/src/main.cpp"; other setups keep it unchanged.
    if (SystemInfo.isWindows && myBackend == DebuggerDriverKind.LLDB) {
      return path.toLowerCase(Locale.ROOT);
    }
    return path;
  }

  /**
   * Consumes output lines and completes the result with the number after a "PID: " prefix, e.g.
   * "PID: 4321\n" gives 4321; other lines are ignored, and non-numeric text after the prefix
   * throws NumberFormatException.
   */
  public static class PIDReader implements Consumer<Pair<String, Key>> {
    private final FutureResult<Integer> myPidResult = new FutureResult<>();

    @Override
    public void consume(Pair<String, Key> value) {
      final String prefix = "PID: ";
      String text = value.first;
      if (text.startsWith(prefix)) {
        myPidResult.set(Integer.valueOf(text.substring(prefix.length()).trim()));
      }
    }

    public FutureResult<Integer> getResult() {
      return myPidResult;
    }
  }

  /**
   * Only signal handling is overridden: SIGTRAP is reported with breakpoint number -1, and any
   * other signal is ignored.
   */
  public static class NullHandler extends HandlerAdapter {
    public void handleSignal(@NotNull DebuggerDriver.StopPlace stopPlace, @NotNull String signal, @NotNull String meaning) {
      if ("SIGTRAP".equals(signal)) {
        // Treat SIGTRAP as a breakpoint stop
        handleBreakpoint(stopPlace, -1);
      }
    }
  }
}
