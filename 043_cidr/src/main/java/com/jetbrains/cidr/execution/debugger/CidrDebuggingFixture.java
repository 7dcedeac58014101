/*
 * Test fixture that starts IDE debug sessions or bare debugger drivers and turns their callbacks
 * into blocking queues that tests wait on. Session starts go through doStartDebugSession: it first
 * disposes the previous session, then registers a listener that feeds PAUSED/RESUMED/STOPPED into
 * a queue. It also stores a per-process copy of those states under DEBUG_STATE_LOGS_KEY. Drivers
 * started by startDriver send events through one shared EventDispatcher multicaster, and
 * spyOnDriverEvents turns each callback into a DriverEvent and queues whatever the filter accepts.
 * Tests read these queues with waitFor and waitForEvent under TIMEOUT. tearDown destroys current
 * and retained processes, drops all driver handlers and removes breakpoints.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.EventDispatcher;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ReflectionUtil;
import com.intellij.util.ThrowableConvertor;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerTestUtil;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.intellij.lang.annotations.JdkConstants;
import org.intellij.lang.annotations.Language;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Abstract base parameterised by the execution fixture it drives. Subclasses supply the driver
 * configuration, architecture, driver validation and Objective-C support flag. Extending Assert
 * lets test code call its assertions unqualified.
 */
public abstract class CidrDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>> extends Assert {

  /**
   * Holds the state log that doStartDebugSession attaches to each debug process; destroyProcess
   * drains and clears it when that process is torn down.
   */
  public static final Key<ArrayDeque<DebuggerState>> DEBUG_STATE_LOGS_KEY = Key.create("DEBUG_STATE_LOGS_KEY");

  /**
   * Matches "0x" followed by one or more hexadecimal digits, so "0x1f" matches and "0x" alone does
   * not.
   */
  @Language("RegExp") public static final String HEX_ADDRESS_PATTERN_STRING = "0x\\p{XDigit}+";

  /**
   * Creates run configurations, starts run/debug sessions and owns the project fixture used by
   * clearBreakpoints.
   */
  protected EXECUTION_FIXTURE myExecutionFixture;

  public @NotNull CidrToolEnvironment getEnvironment() {
    // Builds a new environment on every call; nothing is cached.
    return new CidrToolEnvironment();
  }

  public @NotNull File getGdbserverExecutable() {
    // Default refuses; subclasses that support remote debugging override this.
    throw new UnsupportedOperationException("Implement this method to enable remote debugging tests");
  }

  protected @NotNull String toAppEnvPath(@NotNull String path) {
    // Identity by default; subclasses can map a host path to the form the debugged application
    // sees.
    return path;
  }

  /**
   * startDriver passes its configurator straight through, so the argument may be null.
   */
  public abstract @NotNull DebuggerDriverConfiguration createDriverConfiguration(@Nullable Function.Mono<GeneralCommandLine> configurator);

  protected abstract @NotNull ArchitectureType getArchitectureType();

  /**
   * Default wait in milliseconds for every waitFor overload that takes no timeout, and for
   * checkStoppedOnBreakpoint when its timeout is null.
   */
  public static final int TIMEOUT = 60000;
  /**
   * Used only by evaluate, giving expression evaluation a longer wait than ordinary events.
   */
  public static final int EVAL_TIMEOUT = 120000;
  /**
   * Absolute tolerances that assertLLValue applies when the expected type string is "float" or
   * "double".
   */
  public static final float EPSF = 1e-3f;
  public static final double EPSD = 1e-5d;

  protected CidrDebuggingFixture(@NotNull EXECUTION_FIXTURE fixture) {
    myExecutionFixture = fixture;
  }

  /**
   * When true, a new session start destroys the previous debug process. When false, that process
   * is parked in myAllProcesses and only destroyed in tearDown.
   */
  protected boolean myDestroyPreviousProcessOnStart = true;

  public void setDestroyPreviousProcessOnStart(boolean destroyPreviousProcessOnStart) {
    myDestroyPreviousProcessOnStart = destroyPreviousProcessOnStart;
  }

  /**
   * Set by doStartDebugSession; disposeSession clears myDebugProcess and myDriver but leaves this
   * reference in place.
   */
  protected XDebugSession mySession;
  protected CidrDebugProcess myDebugProcess;
  /**
   * Processes kept alive by disposeSession(false); tearDown destroys every entry and empties the
   * list.
   */
  private final List<CidrDebugProcess> myAllProcesses = new ArrayList<>();
  /**
   * Points either at the driver of the current debug session or at the bare driver made by
   * startDriver, whichever was set last.
   */
  protected DebuggerDriver myDriver;
  protected DebuggerDriverConfiguration myDriverConfiguration;

  public CidrDebugProcess getDebugProcess() {
    return myDebugProcess;
  }

  public XDebugSession getSession() {
    return mySession;
  }

  public DebuggerDriver getDriver() {
    return myDriver;
  }

  public DebuggerDriverConfiguration getDriverConfiguration() {
    return myDriverConfiguration;
  }

  /**
   * Its multicaster is handed to every driver that createDriver builds. A handler added here
   * therefore receives events from any driver created afterwards, until tearDown disposes
   * myDisposable.
   */
  protected final EventDispatcher<DebuggerDriver.Handler> myDriverHandlerEventDispatcher = EventDispatcher.create(DebuggerDriver.Handler.class);
  /**
   * True between startDriver and stopDebugDriver; stopDebugDriver does nothing while it is false.
   */
  protected boolean isStarted;

  /**
   * Parent disposable for all driver handlers; disposing it in tearDown unregisters them at once.
   */
  private final Disposable myDisposable = Disposer.newDisposable();

  /**
   * Empty hook for subclasses; nothing here depends on it running.
   */
  public void setUp() {
  }

  public abstract boolean supportsOCDebugging();
  public boolean supportsInputOutputOnWindows() { return true; }

  /**
   * Reads the system property named "cidr.test.disable" plus the driver kind's constant name.
   * "true" (any case) skips every test. "nonBasic" runs only test methods annotated with
   * BasicDebuggerTest, and also skips when reflection cannot find the method. An absent or other
   * value runs the test.
   */
  public static boolean shouldRunTest(DebuggerDriverKind driverKind, String testName, Class testClass) {
    String property = System.getProperty("cidr.test.disable" + driverKind.name());
    if ("true".equalsIgnoreCase(property)) return false;
    if ("nonBasic".equalsIgnoreCase(property)) {
      Method testMethod = ReflectionUtil.getMethod(testClass, testName);
      return testMethod != null && testMethod.getAnnotation(BasicDebuggerTest.class) != null;
    }
    return true;
  }

  public BlockingQueue<DebuggerState> startDebugSession(XDebugSessionListener... listeners) throws Exception {
    return startDebugSession(null, false, listeners);
  }

  /**
   * Starts with the given program parameters and mute flag, without an output listener.
   */
  public BlockingQueue<DebuggerState> startDebugSession(@Nullable String parameters, boolean muteBreakpoints, XDebugSessionListener... listeners) throws Exception {
    return startDebugSession(parameters, null, muteBreakpoints, listeners);
  }

  /**
   * Starts with the given program parameters, breakpoints active and no output listener.
   */
  public BlockingQueue<DebuggerState> startDebugSession(@Nullable String parameters, XDebugSessionListener... listeners) throws Exception {
    return startDebugSession(parameters, null, false, listeners);
  }

  protected BlockingQueue<DebuggerState> startDebugSession(@Nullable String parameters, @Nullable Consumer<Pair<String, Key>> outputListener, boolean muteBreakpoints, XDebugSessionListener... listeners) throws Exception {
    // Wraps the parameter string in a configurator that writes it into the run configuration; null
    // parameters are passed on to setProgramParameters as they are.
    return startDebugSession(configuration -> configuration.setProgramParameters(parameters), outputListener, muteBreakpoints, listeners);
  }

  /**
   * Starts with a caller-supplied configurator, breakpoints active and no output listener.
   */
  public BlockingQueue<DebuggerState> startDebugSession(@Nullable Consumer<CidrRunConfiguration> configurator, XDebugSessionListener... listeners) throws Exception {
    return startDebugSession(configurator, null, false, listeners);
  }

  public BlockingQueue<DebuggerState> startDebugSession(@Nullable Consumer<CidrRunConfiguration> configurator,
                                                        @Nullable Consumer<Pair<String, Key>> outputListener,
                                                        boolean muteBreakpoints,
                                                        XDebugSessionListener... listeners) throws Exception {
    // Builds a fresh run configuration of the fixture's configuration type, lets the configurator
    // adjust it, and starts with no execution target.
    return startDebugSession(
      myExecutionFixture.createRunConfiguration(myExecutionFixture.getConfigurationType(), configurator), null, outputListener, muteBreakpoints, listeners);
  }

  public BlockingQueue<DebuggerState> startDebugSessionWithListener(@Nullable String parameters) throws Exception {
    // Resolves to the (String, boolean, listeners...) overload with breakpoints unmuted and no
    // extra listeners; the returned queue still reports session states.
    return startDebugSession(parameters, false);
  }

  /**
   * The starter lambda receives the fixture's state listener and appends it after the caller's
   * listeners. The muted-breakpoint starter is chosen when muteBreakpoints is set.
   */
  protected BlockingQueue<DebuggerState> startDebugSession(@NotNull RunnerAndConfigurationSettings runSettings,
                                                           @Nullable ExecutionTarget executionTarget,
                                                           @Nullable Consumer<Pair<String, Key>> outputListener,
                                                           boolean muteBreakpoints,
                                                           XDebugSessionListener... listeners) throws Exception {
    return doStartDebugSession(outputListener, listener -> {
      return myExecutionFixture.startRunDebug((CidrRunConfiguration)runSettings.getConfiguration(), executionTarget, true,
                                              muteBreakpoints ? myExecutionFixture.DEBUG_STARTER_MUTED_BREAKS : myExecutionFixture.DEBUG_STARTER,
                                              ArrayUtil.append(listeners, listener));
    }, true);
  }

  /**
   * Fixed order: dispose the old session, create the state listener before starting so no early
   * pause is missed, start, then look up process and driver. The output listener is attached
   * before startNotify, so output is delivered from the first notification on. startNotify is
   * skipped when the starter already ran the handler (attach passes false).
   */
  private @NotNull BlockingQueue<DebuggerState> doStartDebugSession(@Nullable Consumer<Pair<String, Key>> outputListener,
                                                                    ThrowableConvertor<XDebugSessionListener, XDebugSession, Exception> starter,
                                                                    boolean startNotify)
    throws Exception {
    // The execution fixture's session goes first, then this fixture's debug process, destroyed or
    // parked according to myDestroyPreviousProcessOnStart.
    myExecutionFixture.disposeSession();
    disposeSession(myDestroyPreviousProcessOnStart);

    ArrayDeque<DebuggerState> stateLog = new ArrayDeque<>();
    Pair<XDebugSessionListener, BlockingQueue<DebuggerState>> listenerSpy = createStateListener(stateLog);
    // Settings are changed under a write action, and the call blocks until that action finishes,
    // so they are in place before the session starts.
    WriteAction.runAndWait(() -> {
      configureDebugSessionSettings();
    });
    mySession = starter.convert(listenerSpy.first);
    myDebugProcess = (CidrDebugProcess)mySession.getDebugProcess();
    // Stored on the process so destroyProcess can drain its states even after the fixture has
    // moved on to another session.
    myDebugProcess.putUserData(DEBUG_STATE_LOGS_KEY, stateLog);
    myDriver = myDebugProcess.getDriverInTests();
    ProcessHandler processHandler = myDebugProcess.getProcessHandler();
    if (outputListener != null) {
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void onTextAvailable(ProcessEvent event, Key outputType) {
          outputListener.consume(Pair.create(event.getText(), outputType));
        }
      });
    }
    if (startNotify) {
      processHandler.startNotify();
    }

    validateDebugSessionDriver(myDriver);

    // The queue receives the same states as the log; tests consume it while the log stays with the
    // process.
    return listenerSpy.second;
  }

  /**
   * Hook that runs inside the write action of doStartDebugSession; empty by default.
   */
  protected void configureDebugSessionSettings() {
  }

  protected abstract void validateDebugSessionDriver(@NotNull DebuggerDriver debuggerDriver);

  /**
   * Validates the driver taken from the current debug process after the rerun; myDriver itself is
   * not reassigned here.
   */
  public void startRerunDebugSession() {
    doStartRerunDebugSession();
    DebuggerDriver driver = myDebugProcess.getDriverInTests();
    validateDebugSessionDriver(driver);
  }

  protected void doStartRerunDebugSession() {
    // Default refuses; subclasses that support rerun override this.
    throw new UnsupportedOperationException();
  }

  /**
   * Attaches to a running local process; output listener is null and startNotify is false, so the
   * process handler is not started from here.
   */
  public BlockingQueue<DebuggerState> attachDebugSession(final Project project, @NotNull final ProcessInfo process) throws Exception {
    return doStartDebugSession(null, listener -> {
      return doAttachDebugSession(project, process, listener);
    }, false);
  }

  protected XDebugSession doAttachDebugSession(Project project, ProcessInfo process, XDebugSessionListener... listeners)
    throws ExecutionException {
    // Runs the attach inside a write action and blocks until it returns the new session.
    return WriteAction.computeAndWait(() -> {
      CidrLocalAttachDebugger debugger = getLocalAttachDebugger(project);

      return debugger.doAttachDebugSession(project, process, null, listeners);
    });
  }

  protected @NotNull CidrLocalAttachDebugger getLocalAttachDebugger(@NotNull Project project) {
    // Default refuses; subclasses that support local attach provide the debugger.
    throw new UnsupportedOperationException();
  }

  /**
   * Connects a remote session, appending the fixture's state listener to the caller's listeners;
   * the handler is started with startNotify.
   */
  public BlockingQueue<DebuggerState> createRemoteDebugSession(final Project project, @NotNull final CidrRemoteDebugParameters params,
                                                               XDebugSessionListener... listeners) throws Exception {
    return doStartDebugSession(null, listener -> {
      return doConnectRemoteDebugSession(project, params, ArrayUtil.append(listeners, listener));
    }, true);
  }

  protected @NotNull XDebugSession doConnectRemoteDebugSession(Project project, CidrRemoteDebugParameters params, XDebugSessionListener... listeners)
    throws Exception {
    // Default refuses; subclasses that support remote debugging override this.
    throw new UnsupportedOperationException();
  }

  /**
   * Each constant also works as a filter: apply returns the argument when it equals this constant,
   * else null. For example, PAUSED.apply(RESUMED) is null, which makes assertEvent fail.
   */
  public enum DebuggerState implements java.util.function.Function<DebuggerState, DebuggerState> {
    PAUSED,
    RESUMED,
    STOPPED;

    @Override
    public DebuggerState apply(DebuggerState debuggerState) {
      return debuggerState == this ? debuggerState : null;
    }
  }

  /**
   * Each session callback is appended to both the returned queue and the given log, in the same
   * order. Tests take states from the queue while the log keeps a separate copy.
   */
  public Pair<XDebugSessionListener, BlockingQueue<DebuggerState>> createStateListener(final ArrayDeque<DebuggerState> stateLog) {
    final BlockingQueue<DebuggerState> q = new LinkedBlockingQueue<>();
    XDebugSessionListener listener = new XDebugSessionListener() {
      @Override
      public void sessionPaused() {
        postState(DebuggerState.PAUSED);
      }

      @Override
      public void sessionResumed() {
        postState(DebuggerState.RESUMED);
      }

      @Override
      public void sessionStopped() {
        postState(DebuggerState.STOPPED);
      }

      private void postState(@NotNull DebuggerState state) {
        q.add(state);
        stateLog.add(state);
      }
    };
    return Pair.create(listener, (BlockingQueue<DebuggerState>)q);
  }

  /**
   * Waits first for the driver to finish dispatching queued handler calls, then for pending Swing
   * events; myDriver must be set.
   */
  public void waitForDebuggerAndSwingEvents() throws InterruptedException {
    myDriver.waitHandlerProcessed();
    XDebuggerAssertions.waitForSwing();
  }

  public void checkStoppedOnBreakpoint(BlockingQueue<DebuggerState> states, VirtualFile file, int line) throws InterruptedException, IOException {
    // Same check with TIMEOUT per wait and no extra assertions while paused.
    checkStoppedOnBreakpoint(states, file, line, Long.valueOf(TIMEOUT), null);
  }

  /**
   * Expects exactly one pause at file:line, then resumes and expects RESUMED and then STOPPED.
   * Finally the queue must be empty, so this only fits programs that run to completion after that
   * single stop. A null timeout falls back to TIMEOUT inside waitFor.
   */
  public void checkStoppedOnBreakpoint(final BlockingQueue<DebuggerState> states, VirtualFile file, int line, @Nullable Long timeout,
                                       @Nullable Consumer<XDebugSession> afterPausedAssertsConsumer)
    throws InterruptedException, IOException {
    assertEquals(DebuggerState.PAUSED, waitFor(states, timeout));
    XDebuggerAssertions.assertCurrentPosition(mySession, file, line);
    // Runs while still paused, so callers can inspect frames before the resume below.
    if (afterPausedAssertsConsumer != null) {
      afterPausedAssertsConsumer.consume(mySession);
    }

    mySession.resume();
    assertEquals(DebuggerState.RESUMED, waitFor(states, timeout));
    assertEquals(DebuggerState.STOPPED, waitFor(states, timeout));
    assertEquals(0, states.size());
  }

  /**
   * Destroys the process and waits for it to end; a failed wait prints a stack trace rather than
   * failing the test. The session is then disposed and the state log drained. For a log of PAUSED,
   * RESUMED, STOPPED, PAUSED the loop polls up to and including STOPPED, and clear() drops the
   * rest, leaving it empty.
   */
  private static void destroyProcess(CidrDebugProcess debugProcess) {
    ProcessHandler processHandler = debugProcess.getProcessHandler();
    processHandler.destroyProcess();
    if (!CidrExecutionFixture.waitFor(processHandler)) {
      new Throwable("Cannot stop debugger process").printStackTrace();
    }
    XDebuggerAssertions.disposeDebugSession(debugProcess.getSession());

    ArrayDeque<DebuggerState> log = debugProcess.getUserData(DEBUG_STATE_LOGS_KEY);
    if (log != null) {
      DebuggerState nextState = log.size() > 0 ? log.poll() : null;
      while (nextState != null && nextState != DebuggerState.STOPPED) {
        nextState = log.size() > 0 ? log.poll() : null;
      }
      log.clear();
    }
  }

  /**
   * Waits on the current debug process's handler, or on the execution fixture's handler when no
   * debug session is active.
   */
  public boolean waitForProcessHandler() {
    if (myDebugProcess != null) {
      return CidrExecutionFixture.waitFor(myDebugProcess.getProcessHandler());
    }
    else {
      return myExecutionFixture.waitForProcessHandler();
    }
  }

  /**
   * With destroy true the process is killed now; otherwise it is kept for tearDown. Either way the
   * fixture no longer points at it or its driver, and a null process makes this a no-op.
   */
  public void disposeSession(boolean destroy) {
    if (myDebugProcess != null) {
      if (destroy) {
        destroyProcess(myDebugProcess);
      }
      else {
        myAllProcesses.add(myDebugProcess);
      }
      myDebugProcess = null;
      myDriver = null;
    }
  }

  /**
   * Order: current session destroyed, driver handlers unregistered, parked processes destroyed and
   * forgotten, then breakpoints removed from the project.
   */
  public void tearDown() {
    disposeSession(true);
    Disposer.dispose(myDisposable);
    for (CidrDebugProcess each : myAllProcesses) {
      destroyProcess(each);
    }
    myAllProcesses.clear();
    clearBreakpoints();
  }

  /**
   * Skipped when the project was never initialised or has no project object, so tearDown works
   * after a failed setup.
   */
  protected void clearBreakpoints() {
    CidrProjectFixture projectFixture = myExecutionFixture.getProjectFixture();
    if (projectFixture.isProjectInitialized()) {
      Project project = projectFixture.getProject();
      if (project != null) {
        XDebuggerAssertions.removeAllBreakpoints(project);
      }
    }
  }

  /**
   * Stops any previous bare driver, registers the optional handler, builds configuration and
   * driver, and starts its handler with output going to files. A spy handler is always added and
   * logs every event at debug level. "○" marks an event the filter rejected, "●" one it accepted,
   * and "▶▶▶ t" shows when the filter returned a different object. A queue is returned only when
   * eventFilter is non-null.
   */
  @Contract("_, _, !null -> !null; _, _, null ->  null")
  protected <T> @Nullable BlockingQueue<T> startDriver(@Nullable DebuggerDriver.Handler handler, @Nullable Function.Mono<GeneralCommandLine> configurator,
                                                       @Nullable java.util.function.Function<DriverEvent, T> eventFilter)
    throws ExecutionException {
    stopDebugDriver();
    if (handler != null) {
      addDriverHandler(handler);
    }
    myDriverConfiguration = createDriverConfiguration(configurator);
    myDriver = createDriver(myDriverConfiguration);
    myDriver.setRedirectOutputToFiles(true);
    myDriver.getProcessHandler().startNotify();
    isStarted = true;
    return spyOnDriverEvents(e -> {
      T t = eventFilter == null ? null : eventFilter.apply(e);
      CidrDebuggerLog.LOG.debug((t == null ? "○" : "●") + " " + e + (t == null || t == e ? "" : " ▶▶▶ " + t));
      return t;
    }, eventFilter == null ? null : new LinkedBlockingQueue<>());
  }

  /**
   * Asks the driver process to end and waits 3000 ms. If it is still alive and the OS can kill it,
   * it is killed and given 1000 ms more, logging a warning if that fails too. isStarted is cleared
   * before checkErrors, so a thrown error does not leave the flag set.
   */
  protected void stopDebugDriver() throws ExecutionException {
    if (myDriver != null && isStarted) {
      ProcessHandler handler = myDriver.getProcessHandler();
      handler.destroyProcess();
      if (!handler.waitFor(3000)) {
        CidrDebuggerLog.LOG.warn("cannot destroy driver process, killing...");
        // The cast assumes the driver's handler is a BaseProcessHandler.
        Process process = ((BaseProcessHandler)handler).getProcess();
        if (OSProcessHandler.processCanBeKilledByOS(process)) {
          OSProcessUtil.killProcess(process);

          if (!handler.waitFor(1000)) {
            CidrDebuggerLog.LOG.warn("cannot kill driver process.");
          }
        }
      }
      isStarted = false;
      myDriver.checkErrors();
    }
  }

  /**
   * Passing the multicaster means every handler registered through addDriverHandler, earlier or
   * later, receives this driver's callbacks.
   */
  protected @NotNull DebuggerDriver createDriver(@NotNull DebuggerDriverConfiguration configuration) throws ExecutionException {
    DebuggerDriver driver = configuration.createDriver(myDriverHandlerEventDispatcher.getMulticaster(), getArchitectureType());
    return driver;
  }

  /**
   * Bound to myDisposable, so the handler stays registered until tearDown.
   */
  protected void addDriverHandler(@NotNull DebuggerDriver.Handler handler) {
    myDriverHandlerEventDispatcher.addListener(handler, myDisposable);
  }

  /**
   * @param eventFilter returning null means "do not stop"
   */
  protected @NotNull <T> BlockingQueue<T> spyOnDriverEvents(@NotNull java.util.function.Function<DriverEvent, T> eventFilter) {
    BlockingQueue<T> queue = spyOnDriverEvents(eventFilter, new LinkedBlockingQueue<>());
    return queue;
  }
  /**
   * @param eventFilter returning null means "do not stop"
   */
  @Contract("_, !null -> !null; _,  null ->  null")
  protected @Nullable <T> BlockingQueue<T> spyOnDriverEvents(@NotNull java.util.function.Function<DriverEvent, T> eventFilter,
                                                             @Nullable BlockingQueue<T> queue) {
    addDriverHandler(new CidrDebuggerTestCase.NullHandler() {
      private void handleDriverEvent(@NotNull DriverEvent e) {
        T t = eventFilter.apply(e);
        if (t != null && queue != null) {
          queue.add(t);
        }
      }

      @Override
      public void handleRunning() {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.RUNNING));
      }

      @Override
      public void handleTargetFinished(int exitCode, @Nullable String description) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.FINISHED, null, exitCode, null, description));
      }

      @Override
      public void handleTargetTerminated() {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.TERMINATED));
      }

      @Override
      public void handleBreakpoint(@NotNull DebuggerDriver.StopPlace stopPlace, int index) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.BREAKPOINT, stopPlace, index));
      }

      @Override
      public void handleWatchpoint(@NotNull DebuggerDriver.StopPlace stopPlace, int index) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.WATCHPOINT, stopPlace, index));
      }

      @Override
      public void handleSignal(@NotNull DebuggerDriver.StopPlace stopPlace, @NotNull String signal, @NotNull String meaning) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.SIGNAL, stopPlace, -1, signal, meaning));
      }

      @Override
      public void handleException(@NotNull DebuggerDriver.StopPlace stopPlace, @NotNull Address exceptionAddress, @Nullable String exceptionFile, int exceptionLine, @NotNull String description) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.EXCEPTION, stopPlace, description, exceptionAddress, exceptionFile, exceptionLine));
      }

      @Override
      public void handleInterrupted(@NotNull DebuggerDriver.StopPlace stopPlace) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.INTERRUPTED, stopPlace, -1));
      }

      @Override
      public void handleExited(int exitCode) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.DEBUGGER_EXITED, null, exitCode));
      }

      @Override
      public void handleBreakpointUpdated(@NotNull LLBreakpoint breakpoint) {
        handleDriverEvent(new DriverEvent(DriverEvent.Kind.BREAKPOINT_UPDATED, breakpoint));
      }
    });
    return queue;
  }

  /**
   * Collects the debugger output split into complete lines.
   */
  protected @NotNull BlockingQueue<String> spyOnOutputLines() {
    BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    StringBuilder sb = new StringBuilder();
    addDriverHandler(new CidrDebuggerTestCase.NullHandler() {
      @Override
      public void handleDebuggerOutput(@NotNull String text, @NotNull Key type) {
        String[] lines = text.split("(?<=\\n)", -1);
        assert lines.length > 0;
        if (lines.length > 1) {
          lines[0] = sb.append(lines[0]).toString();
          sb.setLength(0);
          queue.addAll(Arrays.asList(lines).subList(0, lines.length - 1));
        }
        sb.append(lines[lines.length - 1]);
      }
    });
    return queue;
  }

  public String getConsoleText(ConsoleViewImpl consoleView) {
    // Waits until driver handlers have run so all output has reached the console before reading
    // it.
    myDebugProcess.getDriverInTests().waitHandlerProcessed();
    return XDebuggerTestUtil.getConsoleText(consoleView);
  }

  public String getConsoleText() {
    return getConsoleText((ConsoleViewImpl)mySession.getConsoleView());
  }

  public void assertConsoleTextMatches(@RegExp String expected) {
    // DOTALL lets "." in the expected pattern span line breaks of multi-line console output.
    assertConsoleTextMatches(expected, Pattern.DOTALL);
  }

  public void assertConsoleTextMatches(@RegExp String expected, @JdkConstants.PatternFlags int flags) {
    CidrTestCase.assertMatches(getConsoleText(), expected, flags);
  }

  public void assertConsoleTextStartsWith(String expected) {
    String consoleText = getConsoleText();
    // The whole console text is the failure message, so a mismatch shows what was printed.
    assertTrue(consoleText, consoleText.startsWith(expected));
  }

  public void assertConsoleTextEndsWith(String expected) {
    String consoleText = getConsoleText();
    assertTrue(consoleText, consoleText.endsWith(expected));
  }

  public String getDebuggerConsoleText() {
    // Reads the debugger's own console rather than the program's console.
    return getConsoleText((ConsoleViewImpl)myDebugProcess.getDebuggerConsole());
  }

  public void assertDebuggerConsoleTextMatches(@RegExp String expected) {
    assertDebuggerConsoleTextMatches(expected, Pattern.DOTALL);
  }

  public void assertDebuggerConsoleTextMatches(@RegExp String expected, @JdkConstants.PatternFlags int flags) {
    CidrTestCase.assertMatches(getDebuggerConsoleText(), expected, flags);
  }

  public List<XStackFrame> collectFrames() {
    return XDebuggerTestUtil.collectFrames(getSession());
  }

  public List<XStackFrame> collectFrames(@Nullable XExecutionStack stack) {
    return XDebuggerTestUtil.collectFrames(stack, getSession());
  }

  protected XStackFrame getMainFunctionFrame(List<XStackFrame> frames) {
    // Fails the test when no frame is named exactly "main".
    return doFindMainFunctionFrameIndexOnIOS(frames, true);
  }

  @Contract("_, true -> fail")
  private CidrStackFrame doFindMainFunctionFrameIndexOnIOS(List<XStackFrame> frames, boolean throwNotFound) {
    return findFrame(frames, "main", throwNotFound);
  }

  public @NotNull CidrStackFrame findFrame(List<XStackFrame> frames, String funName) {
    return findFrame(frames, funName, true);
  }

  public @NotNull CidrStackFrame findFrameMatching(List<XStackFrame> frames, @RegExp String funNamePattern) {
    return findFrameMatching(frames, funNamePattern, true);
  }

  /**
   * Returns the first frame, in list order, whose function name fully matches the regex via
   * String.matches. "ma.*" matches "main", but "ai" does not. Every element is cast to
   * CidrStackFrame.
   */
  public @Nullable CidrStackFrame findFrameMatching(List<XStackFrame> frames, @RegExp String pattern, boolean throwNotFound) {
    for (XStackFrame each : frames) {
      LLFrame llFrame = ((CidrStackFrame)each).getFrame();
      if (llFrame.getFunction().matches(pattern)) {
        return (CidrStackFrame)each;
      }
    }

    if (throwNotFound) {
      fail("'" + pattern + "' frame not found among:\n" + StringUtil.join(frames, "\n"));
    }
    return null;
  }

  @Contract("_, _, true -> fail")
  public CidrStackFrame findFrame(List<XStackFrame> frames, String funName, boolean throwNotFound) {
    for (XStackFrame each : frames) {
      LLFrame llFrame = ((CidrStackFrame)each).getFrame();
      if (funName.equals(llFrame.getFunction())) {
        return (CidrStackFrame)each;
      }
    }

    if (throwNotFound) {
      fail("'" + funName + "' frame not found among:\n" + StringUtil.join(frames, "\n"));
    }
    return null;
  }

  /**
   * Expects the frame's variable collection to report exactly this error and produce no values.
   */
  public static void assertVarCollectingError(XStackFrame frame, String error) {
    Pair<List<XValue>, String> res = XDebuggerAssertions.collectChildrenWithError(frame);
    assertEquals(error, res.second);
    UsefulTestCase.assertEmpty(res.first);
  }


  public static void assertFramePresentationMatches(XStackFrame frame, @Nullable @RegExp String expected) {
    CidrTestCase.assertMatches(computeFramePresentation(frame), expected);
  }

  public static @NotNull String computeFramePresentation(XStackFrame frame) {
    String string = XDebuggerAssertions.getFramePresentation(frame);
    return string;
  }

  /**
   * Compares through LLBreakpoint equality against one built from the arguments, with condition
   * and locations left null.
   */
  public static void assertBreakpoint(LLBreakpoint actual, int idx, String file, int line) {
    assertBreakpoint(actual, idx, file, line, null, null);
  }

  protected static void assertBreakpoint(LLBreakpoint actual,
                                         int idx,
                                         String file,
                                         int line,
                                         @Nullable String condition,
                                         @Nullable List<LLBreakpointLocation> locations) {
    assertEquals(new LLBreakpoint(idx, file, line, condition, locations), actual);
  }

  public static void assertResultList(DebuggerDriver.ResultList<?> result, int expectedSize, boolean hasMore) {
    UsefulTestCase.assertSize(expectedSize, result.list);
    assertEquals(hasMore, result.hasMore);
  }

  /**
   * Both bounds are inclusive: min 2, max 4 accepts sizes 2, 3 and 4.
   */
  public static void assertResultList(DebuggerDriver.ResultList<?> result, int expectedSizeMin, int expectedSizeMax, boolean hasMore) {
    int size = result.list.size();
    TestCase.assertTrue("Size : " + size, size >= expectedSizeMin && size <= expectedSizeMax);
    assertEquals(hasMore, result.hasMore);
  }

  /**
   * Fetches the value data once and skips every check whose expected argument is null. Values are
   * compared numerically when the expected type is "float" or "double". For example, type "float",
   * expected "3.14" and actual "3.1400001" pass because the difference is under EPSF; every other
   * type must match as an exact string.
   */
  public static void assertLLValue(@NotNull DebuggerDriver driver, @NotNull LLValue val,
                                   @Nullable String name, @Nullable String type, @Nullable String valS,
                                   @Nullable Boolean mayHaveChildren,
                                   @Nullable Ref<Integer> childrenCount,
                                   @Nullable Boolean isStruct,
                                   @Nullable Boolean isValid) throws Exception {
    LLValueData valueData = driver.getData(val);
    String msg = val.toString() + " = " + valueData;
    if (name != null) {
      assertEquals(msg, name, val.getName());
    }
    if (type != null) {
      assertEquals(msg, type, val.getType());
    }
    if (mayHaveChildren != null) {
      assertEquals(msg, mayHaveChildren.booleanValue(), valueData.mayHaveChildren());
    }
    if (childrenCount != null) {
      assertEquals(msg, childrenCount.get(), driver.getChildrenCount(val));
    }
    if (isStruct != null) {
      assertEquals(msg, isStruct.booleanValue(), val.getTypeClass() == LLValue.TypeClass.CLASS_STRUCT);
    }
    if (isValid != null) {
      assertEquals(msg, isValid, val.isValid());
    }
    if (valS != null) {
      if ("float".equals(type)) {
        assertEquals(msg, Float.parseFloat(valS), Float.parseFloat(valueData.getValue()), EPSF);
      }
      else if ("double".equals(type)) {
        assertEquals(msg, Double.parseDouble(valS), Double.parseDouble(valueData.getValue()), EPSD);
      }
      else {
        assertEquals(msg, valS, valueData.getValue());
      }
    }
  }

  /**
   * A null expectation asserts that the presentable value is itself null.
   */
  public static void assertLLValuePresentableValue(@NotNull DebuggerDriver driver, @NotNull LLValue val,
                                                   @Nullable String presentableValue) throws Exception {
    LLValueData valueData = driver.getData(val);
    String msg = val.toString() + " = " + valueData;
    assertEquals(msg, presentableValue, valueData.getPresentableValue());

  }

  public static void assertLLValue(@NotNull DebuggerDriver driver, @NotNull LLValue val,
                                   @Nullable String name, @Nullable String type, @Nullable String valS,
                                   @Nullable Boolean mayHaveChildren,
                                   int childrenCount) throws Exception {
    // Wraps the int count in a Ref so the count is always checked.
    assertLLValue(driver, val, name, type, valS, mayHaveChildren, Ref.create(childrenCount));
  }

  public static void assertLLValue(@NotNull DebuggerDriver driver, @NotNull LLValue val,
                                   @Nullable String name, @Nullable String type, @Nullable String valS,
                                   @Nullable Boolean mayHaveChildren,
                                   @Nullable Ref<Integer> childrenCount) throws Exception {
    // Leaves isStruct unchecked but always asserts that the value is valid.
    assertLLValue(driver, val, name, type, valS, mayHaveChildren, childrenCount, null, true);
  }

  public static void assertLLValue(@NotNull DebuggerDriver driver, @NotNull LLValue val,
                                   @Nullable String name, @Nullable String type, @Nullable String valS,
                                   @Nullable Boolean mayHaveChildren,
                                   int childrenCount, boolean isStruct) throws Exception {
    // Checks the struct flag and validity in addition to the given fields.
    assertLLValue(driver, val, name, type, valS, mayHaveChildren, Ref.create(childrenCount), isStruct, true);
  }

  /**
   * Names must appear in exactly this order, together with the expected hasMore flag.
   */
  public static void assertLLValues(DebuggerDriver.ResultList<LLValue> result, boolean hasMore, String... values) {
    UsefulTestCase.assertOrderedEquals(ContainerUtil.map(result.list, llValue -> llValue.getName()), values);
    assertEquals(hasMore, result.hasMore);
  }

  public static void assertUnorderedLLValues(DebuggerDriver.ResultList<LLValue> result, boolean hasMore, String... values) {
    assertUnorderedLLValues(result.list, values);
    assertEquals(hasMore, result.hasMore);
  }

  /**
   * Order is ignored; only the set of names must match.
   */
  public static void assertUnorderedLLValues(List<LLValue> values, String... names) {
    UsefulTestCase.assertSameElements(ContainerUtil.map(values, llValue -> llValue.getName()), names);
  }

  public Pair<XValue, String> evaluate(String expression) {
    // Uses EVAL_TIMEOUT rather than TIMEOUT, since evaluation can take longer than an event.
    return XDebuggerTestUtil.evaluate(getSession(), expression, EVAL_TIMEOUT);
  }

  public static @NotNull XValue findVar(Collection<XValue> vars, String name) {
    XValue result = XDebuggerTestUtil.findVar(vars, name);
    return result;
  }

  /**
   * Null arguments skip their check. funcName is a full-match regex. hasPC asserts either
   * direction: true requires a program counter and false requires none.
   */
  public void assertFrame(LLFrame frame,
                          @Nullable Integer frameNum,
                          @Nullable String fileName,
                          @Nullable Integer lineNum,
                          @RegExp @Nullable String funcName,
                          boolean hasPC) {
    String msg = frame.toString();
    if (frameNum != null) {
      assertEquals("Invalid frame number for " + msg, frameNum.intValue(), frame.getIndex());
    }
    if (fileName != null) {
      assertEquals("Invalid file name for " + msg, fileName, frame.getFile());
    }
    if (lineNum != null) {
      assertEquals("Invalid line for " + msg, lineNum.intValue(), frame.getLine());
    }
    if (funcName != null) {
      assertTrue("Invalid frame func name  for " + msg + "\n" +
                 "Expected: " + funcName + "\n" +
                 "Actual: " + frame.getFunction() + "\n",
                 frame.getFunction().matches(funcName));
    }
    if (hasPC) {
      assertTrue("Missing program counter for " + msg, !frame.getProgramCounter().isNull());
    }
    else {
      assertTrue("Program counter should not be specified for " + msg, frame.getProgramCounter().isNull());
    }
  }

  public List<XExecutionStack> collectThreads() {
    return XDebuggerTestUtil.collectThreads(getSession());
  }

  /**
   * On macOS it first returns the thread whose frames include "main". On any OS it then looks for
   * a display name containing "com.apple.main-thread", and fails if neither search succeeds. The
   * throw after fail only satisfies the compiler's need for a return.
   */
  protected @NotNull XExecutionStack getMainThread(List<XExecutionStack> threads) {
    if (SystemInfo.isMac) {
      for (XExecutionStack each : threads) {
        List<XStackFrame> frames = collectFrames(each);
        if (doFindMainFunctionFrameIndexOnIOS(frames, false) != null) {
          return each;
        }
      }
    }
    for (XExecutionStack each : threads) {
      if (each.getDisplayName().contains("com.apple.main-thread")) {
        return each;
      }
    }
    fail("Main thread not found in " + threads);
    throw new RuntimeException();
  }

  /**
   * First value whose name equals the argument, or null when none does.
   */
  public static LLValue findVariable(String name, Collection<LLValue> res) {
    for (LLValue each : res) {
      if (name.equals(each.getName())) {
        return each;
      }
    }
    return null;
  }

  public static <T> T waitFor(BlockingQueue<T> q) throws InterruptedException {
    return waitFor(q, TIMEOUT);
  }

  public static <T> T waitFor(BlockingQueue<T> q, Long timeout) throws InterruptedException {
    // A null boxed timeout falls back to TIMEOUT.
    return timeout == null ? waitFor(q, TIMEOUT) : waitFor(q, timeout.longValue());
  }

  public static <T> T waitFor(BlockingQueue<T> q, long timeout) throws InterruptedException {
    return com.jetbrains.cidr.execution.CidrExecutionFixture.waitFor(q, timeout);
  }

  public static <T> T waitFor(FutureResult<T> fr) throws InterruptedException {
    return waitFor(fr, TIMEOUT);
  }

  public static boolean waitFor(Semaphore s) throws InterruptedException {
    return waitFor(s, TIMEOUT);
  }

  public static boolean waitFor(Semaphore s, long timeout) throws InterruptedException {
    return com.jetbrains.cidr.execution.CidrExecutionFixture.waitFor(s, timeout);
  }

  public static <T> T waitFor(FutureResult<T> fr, long timeout) throws InterruptedException {
    return com.jetbrains.cidr.execution.CidrExecutionFixture.waitFor(fr, timeout);
  }

  public static boolean waitFor(ProcessHandler processHandler) {
    return waitFor(processHandler, TIMEOUT);
  }

  public static boolean waitFor(ProcessHandler processHandler, long timeout) {
    return com.jetbrains.cidr.execution.CidrExecutionFixture.waitFor(processHandler, timeout);
  }

  /**
   * Takes exactly one element; a non-matching head is not skipped. With RUNNING at the head and
   * Kind.BREAKPOINT as filter, it fails with "Expected BREAKPOINT: got RUNNING".
   */
  public static <T, R> @NotNull R waitForEvent(@NotNull BlockingQueue<T> q, @NotNull java.util.function.Function<T, R> filter)
    throws InterruptedException {
    return waitForEvent(q, filter, TIMEOUT);
  }

  protected static <T, R> @NotNull R waitForEvent(@NotNull BlockingQueue<T> q, @NotNull java.util.function.Function<T, R> filter, long timeout) throws InterruptedException {
    T e = waitFor(q, timeout);
    // A null from waitFor is reported as a timeout naming the filter.
    TestCase.assertNotNull("Expected " + filter + ": timed out", e);
    return assertEvent(e, filter);
  }

  /**
   * The filter's toString appears in the failure, which is why the filters here override it.
   */
  public static @NotNull <T, R> R assertEvent(@NotNull T event, @NotNull java.util.function.Function<T, R> filter) {
    R result = filter.apply(event);
    if (result == null) {
      TestCase.fail("Expected " + filter + ": got " + event);
    }
    return result;
  }

  /**
   * Passes only when nothing arrives within the timeout, so the queue must already be drained of
   * expected events.
   */
  public static <T> void assertNoMoreEvents(@NotNull BlockingQueue<T> q, long timeout) throws InterruptedException {
    T event = waitFor(q, timeout);
    TestCase.assertNull("No more driver events expected", event);
  }

  /**
   * Snapshot of one driver callback, compared in tests by kind, stop place, number, name,
   * description and breakpoint.
   */
  public static class DriverEvent {
    /**
     * Each constant filters by kind: apply returns the event when kinds match and null otherwise,
     * including for a null event.
     */
    public enum Kind implements Filter<DriverEvent, DriverEvent> {
      RUNNING,
      FINISHED,
      TERMINATED,
      BREAKPOINT,
      WATCHPOINT,
      SIGNAL,
      EXCEPTION,
      INTERRUPTED,
      DEBUGGER_EXITED,
      BREAKPOINT_UPDATED;

      public static @NotNull Filter<DriverEvent, DriverEvent> anyOf(@NotNull Kind @NotNull ... kinds) {
        // EnumSet.copyOf throws when the list is empty, so at least one kind is required.
        return anyOf(EnumSet.copyOf(Arrays.asList(kinds)));
      }

      /**
       * The returned filter accepts events of any listed kind and prints as the set, e.g.
       * "[BREAKPOINT, SIGNAL]", in failure messages.
       */
      public static @NotNull Filter<DriverEvent, DriverEvent> anyOf(@NotNull EnumSet<Kind> kinds) {
        return new Filter<DriverEvent, DriverEvent>() {
          @Override
          public DriverEvent apply(DriverEvent event) {
            return event == null || !kinds.contains(event.kind) ? null : event;
          }

          @Override
          public String toString() {
            return kinds.toString();
          }
        };
      }

      @Override
      public DriverEvent apply(@Nullable DriverEvent event) {
        return event != null && event.kind == this ? event : null;
      }
    }

    @NotNull
    public final Kind kind;

    @Nullable
    public final DebuggerDriver.StopPlace stopPlace;

    /**
     * Breakpoint or watchpoint index, or exit code for FINISHED and DEBUGGER_EXITED; -1 when the
     * event has neither.
     */
    public final int number;

    /**
     * Signal name for SIGNAL events; otherwise the kind's name, so it is never null.
     */
    @NotNull
    public final String name;

    @Nullable
    public final String description;

    @Nullable
    public final LLBreakpoint breakpoint;

    @Nullable
    public final Address exceptionAddress;

    @Nullable
    public final String exceptionFile;

    /**
     * Meaningful only for EXCEPTION events; -1 otherwise.
     */
    public final int exceptionLine;

    public DriverEvent(@NotNull Kind kind) {
      // No stop place and number -1, as for RUNNING and TERMINATED.
      this(kind, null, -1);
    }

    public DriverEvent(@NotNull Kind kind, @Nullable DebuggerDriver.StopPlace stopPlace, int number) {
      this(kind, stopPlace, number, null, null, null, null, null, -1);
    }

    public DriverEvent(@NotNull Kind kind, @Nullable LLBreakpoint breakpoint) {
      this(kind, null, -1, null, null, breakpoint, null, null, -1);
    }

    public DriverEvent(@NotNull Kind kind,
                       @Nullable DebuggerDriver.StopPlace stopPlace,
                       int number,
                       @Nullable String name,
                       @Nullable String description) {
      this(kind, stopPlace, number, name, description, null, null, null, -1);
    }

    public DriverEvent(@NotNull Kind kind,
                       @Nullable DebuggerDriver.StopPlace stopPlace,
                       @Nullable String description,
                       @Nullable Address exceptionAddress,
                       @Nullable String exceptionFile,
                       int exceptionLine) {
      this(kind, stopPlace, -1, null, description, null, exceptionAddress, exceptionFile, exceptionLine);
    }

    public DriverEvent(@NotNull Kind kind,
                       @Nullable DebuggerDriver.StopPlace stopPlace,
                       int number,
                       @Nullable String name,
                       @Nullable String description,
                       @Nullable LLBreakpoint breakpoint,
                       @Nullable Address exceptionAddress,
                       @Nullable String exceptionFile,
                       int exceptionLine) {
      this.kind = kind;
      this.stopPlace = stopPlace;
      this.number = number;
      // Falls back to the kind's name so equals and hashCode can use the name without null checks.
      this.name = ObjectUtils.notNull(name, kind.name());
      this.description = description;
      this.breakpoint = breakpoint;
      this.exceptionAddress = exceptionAddress;
      this.exceptionFile = exceptionFile;
      this.exceptionLine = exceptionLine;
    }

    /**
     * Exception address, file and line take no part in equality, so two EXCEPTION events that
     * differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DriverEvent event = (DriverEvent)o;

      if (number != event.number) return false;
      if (kind != event.kind) return false;
      if (!Objects.equals(stopPlace, event.stopPlace)) return false;
      if (!name.equals(event.name)) return false;
      if (!Objects.equals(description, event.description)) return false;
      if (!Objects.equals(breakpoint, event.breakpoint)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Combines the same six fields that equals compares, keeping both consistent.
      int result = kind.hashCode();
      result = 31 * result + (stopPlace != null ? stopPlace.hashCode() : 0);
      result = 31 * result + number;
      result = 31 * result + name.hashCode();
      result = 31 * result + (description != null ? description.hashCode() : 0);
      result = 31 * result + (breakpoint != null ? breakpoint.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      String info = StringUtil.join(ContainerUtil.packNullables(
        number == -1 ? null : String.valueOf(number),
        name.equals(kind.name()) ? null : name,
        description == null ? null : " @" + description),
                                    ": ");
      return kind + (info.isEmpty() ? "" : " (" + info + ")") + (stopPlace == null ? "" : " @" + stopPlace);
    }
  }

  /**
   * Function whose null result means "rejected"; andThen passes null through without calling the
   * next function. Kind.BREAKPOINT.andThen(e -> e.stopPlace) yields null for a SIGNAL event
   * instead of reading its stop place.
   */
  public interface Filter<T, R> extends java.util.function.Function<T, R> {
    @Override
    default @NotNull <V> Filter<T, V> andThen(@NotNull java.util.function.Function<? super R, ? extends V> after) {
      return t -> {
        R result = apply(t);
        return result == null ? null : after.apply(result);
      };
    }
  }
}
