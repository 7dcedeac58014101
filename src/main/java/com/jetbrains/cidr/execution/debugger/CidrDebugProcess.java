package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.console.LanguageConsoleImpl;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.TrivialRunParameters;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The debug process of a native program: runs the debugger driver and carries the session's commands to it.
 * The driver and the console of the debugger's own commands are made by each kind of process; the commands posted
 * before the driver is there wait for it.
 */
public abstract class CidrDebugProcess extends XDebugProcess implements UserDataHolder {
  private final UserDataHolderBase myUserData = new UserDataHolderBase();
  private final Disposable myProcessDisposable = Disposer.newDisposable("CidrDebugProcess");
  private final List<PendingCommand> myPendingCommands = new ArrayList<>();
  private volatile @Nullable DebuggerDriver myDriver;
  private volatile @Nullable HexChangedHandler myHexChangedHandler;
  private volatile @Nullable CidrSourceFileLocator mySourceFileLocator;

  protected CidrDebugProcess(@NotNull XDebugSession session) {
    super(session);
  }

  /**
   * A piece of work for the driver.
   */
  @FunctionalInterface
  public interface DebuggerCommand {
    void run(@NotNull DebuggerDriver driver) throws Exception;
  }

  /**
   * A command whose result changes what the debugger views show.
   */
  @FunctionalInterface
  public interface DebuggerUIUpdateCommand extends DebuggerCommand {
  }

  /**
   * A command run for its effect on the debuggee alone.
   */
  @FunctionalInterface
  public interface VoidDebuggerCommand extends DebuggerCommand {
  }

  /**
   * A command of the process's start (loading or starting the target).
   */
  @FunctionalInterface
  public interface DebuggerStartupCommand extends DebuggerCommand {
  }

  /**
   * Where the process is in its life: made, started (its target being loaded), or stopped.
   */
  public enum State {
    NOT_STARTED, STARTED, STOPPED
  }

  protected volatile @NotNull State myState = State.NOT_STARTED;

  @FunctionalInterface
  public interface HexChangedHandler {
    void handleHexChanged();
  }

  private record PendingCommand(@NotNull DebuggerCommand command, @NotNull CompletableFuture<Void> future) {
  }

  public @NotNull Project getProject() {
    return getSession().getProject();
  }

  /**
   * Disposed when the process ends; listeners of the process go away with it.
   */
  public @NotNull Disposable getProcessDisposable() {
    return myProcessDisposable;
  }

  /**
   * Finds the local files of the source paths the debugger reports; made on first use.
   */
  public @NotNull CidrSourceFileLocator getSourceFileLocator() {
    CidrSourceFileLocator locator = mySourceFileLocator;
    if (locator == null) {
      synchronized (this) {
        locator = mySourceFileLocator;
        if (locator == null) mySourceFileLocator = locator = createSourceFileLocator();
      }
    }
    return locator;
  }

  protected @NotNull CidrSourceFileLocator createSourceFileLocator() {
    return new CidrSourceFileLocator(this);
  }

  /**
   * The console in which the user talks to the debugger itself.
   */
  public @NotNull LanguageConsoleView getDebuggerConsole() {
    LanguageConsoleView console = myDebuggerConsole;
    if (console == null) {
      synchronized (this) {
        console = myDebuggerConsole;
        if (console == null) {
          myDebuggerConsole = console = new LanguageConsoleImpl(getProject(), "Debugger");
          Disposer.register(myProcessDisposable, console);
        }
      }
    }
    return console;
  }

  /**
   * Prints a line of the debugger's own to its console.
   */
  public void printlnToConsole(@NotNull String text) {
    getDebuggerConsole().print(text + "\n", com.intellij.execution.ui.ConsoleViewContentType.SYSTEM_OUTPUT);
  }

  /**
   * Runs {@code command} on the driver, at once when the driver is there, else once it is.
   * The future completes when the command has run and fails with what the command threw.
   */
  public @NotNull CompletableFuture<Void> postCommand(@NotNull DebuggerCommand command) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    DebuggerDriver driver;
    synchronized (myPendingCommands) {
      driver = myDriver;
      if (driver == null) {
        myPendingCommands.add(new PendingCommand(command, future));
        return future;
      }
    }
    runCommand(driver, command, future);
    return future;
  }

  /**
   * Hands the started driver to the process; the commands posted so far run now, in the order they came.
   */
  protected void driverStarted(@NotNull DebuggerDriver driver) {
    List<PendingCommand> waiting;
    synchronized (myPendingCommands) {
      myDriver = driver;
      waiting = new ArrayList<>(myPendingCommands);
      myPendingCommands.clear();
    }
    for (PendingCommand pending : waiting) {
      runCommand(driver, pending.command(), pending.future());
    }
  }

  private static void runCommand(@NotNull DebuggerDriver driver, @NotNull DebuggerCommand command, @NotNull CompletableFuture<Void> future) {
    try {
      command.run(driver);
      future.complete(null);
    }
    catch (Exception e) {
      CidrDebuggerLog.LOG.debug(e);
      future.completeExceptionally(e);
    }
  }

  public void setHexChangedHandler(@Nullable HexChangedHandler handler) {
    myHexChangedHandler = handler;
  }

  /**
   * Tells the process that the hex display setting changed.
   */
  public void handleHexChanged() {
    HexChangedHandler handler = myHexChangedHandler;
    if (handler != null) handler.handleHexChanged();
  }

  /**
   * Whether the driver can move the execution point to another line; false until the driver is there.
   */
  public boolean driverSupportsJumpToLine() {
    DebuggerDriver driver = myDriver;
    return driver != null && driver.supportsJumpToLine();
  }

  /**
   * Moves the execution point of {@code thread} to the (0-based) {@code line} of {@code file}, within the current function.
   */
  public @NotNull CompletableFuture<Void> jumpToLine(@NotNull LLThread thread, @NotNull VirtualFile file, int line) {
    return postCommand(driver -> driver.jumpToLine(thread, file.getPath(), line, false));
  }

  /**
   * Loads the debug symbols of {@code module} from {@code file} (e.g. a dSYM bundle) once the driver is there.
   */
  public @NotNull CompletableFuture<Void> addSymbolsFile(@NotNull File file, @Nullable File module) {
    return postCommand(driver -> driver.addSymbolsFile(file, module));
  }

  private final List<AnAction> myToolbarActions = new java.util.concurrent.CopyOnWriteArrayList<>();

  /**
   * Adds actions of the run (its launcher's) to those the session's tool bar shows.
   */
  public void addToolbarActions(@NotNull List<? extends AnAction> actions) {
    myToolbarActions.addAll(actions);
  }

  @Override
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar,
                                        @NotNull DefaultActionGroup settings) {
    super.registerAdditionalActions(leftToolbar, topToolbar, settings);
    for (AnAction action : myToolbarActions) {
      leftToolbar.add(action);
    }
  }

  @Override
  public void stop() {
    myState = State.STOPPED;
    disconnectTarget();
    Disposer.dispose(myProcessDisposable);
  }

  private final CidrLineBreakpointHandler myLineBreakpointHandler = new CidrLineBreakpointHandler();

  /** Sets the user's line breakpoints and the watchpoints in the driver. */
  @Override
  public com.intellij.xdebugger.breakpoints.XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    return new com.intellij.xdebugger.breakpoints.XBreakpointHandler<?>[]{myLineBreakpointHandler, getWatchpointHandler()};
  }

  /**
   * Sets line breakpoints at their file and line in the driver.
   */
  private final class CidrLineBreakpointHandler
    extends com.jetbrains.cidr.execution.debugger.breakpoints.CidrCodePointHandlerBase<com.intellij.xdebugger.breakpoints.XLineBreakpoint<com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType.Properties>, com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint> {
    private CidrLineBreakpointHandler() {
      super(CidrDebugProcess.this, com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType.class);
    }

    @Override
    protected @NotNull java.util.Collection<com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint> addCodepointsInBackend(
      @NotNull DebuggerDriver driver, @NotNull com.intellij.xdebugger.breakpoints.XLineBreakpoint<com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType.Properties> breakpoint,
      long threadId, int frameIndex) throws ExecutionException, com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException {
      String path = com.intellij.openapi.vfs.VfsUtilCore.urlToPath(breakpoint.getFileUrl());
      com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint added =
        driver.addBreakpoint(path, breakpoint.getLine(), convertCondition(breakpoint), false).getBreakpoint();
      getSession().setBreakpointVerified(breakpoint);
      return List.of(added);
    }

    @Override
    protected void removeCodepointsInBackend(@NotNull DebuggerDriver driver, @NotNull List<Integer> codepoints,
                                             @NotNull com.intellij.xdebugger.breakpoints.XLineBreakpoint<com.jetbrains.cidr.execution.debugger.breakpoints.CidrLineBreakpointType.Properties> breakpoint)
      throws ExecutionException, com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException {
      driver.removeCodepoints(codepoints);
    }
  }

  @Override
  public void resume(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
    postCommand(DebuggerDriver::resume);
  }

  @Override
  public void startStepOver(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
    postCommand(driver -> driver.stepOver(false));
  }

  @Override
  public void startStepInto(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
    postCommand(driver -> driver.stepInto(false, false));
  }

  @Override
  public void startStepOut(@Nullable com.intellij.xdebugger.frame.XSuspendContext context) {
    postCommand(driver -> driver.stepOut(false));
  }

  @Override
  public void startPausing() {
    postCommand(DebuggerDriver::interrupt);
  }

  /**
   * The threads of the program stopped at {@code place}: the stack of the thread that stopped is the active one.
   */
  private final class CidrSuspendContext extends com.intellij.xdebugger.frame.XSuspendContext {
    private final @NotNull CidrExecutionStack myActiveStack;

    private CidrSuspendContext(@NotNull DebuggerDriver.StopPlace place) {
      myActiveStack = newExecutionStack(place.thread, place.frame, true, null, null);
    }

    @Override
    public @NotNull CidrExecutionStack getActiveExecutionStack() {
      return myActiveStack;
    }

    @Override
    public com.intellij.xdebugger.frame.XExecutionStack @NotNull [] getExecutionStacks() {
      return new com.intellij.xdebugger.frame.XExecutionStack[]{myActiveStack};
    }
  }

  /** The driver's events reach the session one at a time off the driver's own threads, so the session may call the driver. */
  private final java.util.concurrent.ExecutorService mySessionEvents =
    com.intellij.util.concurrency.AppExecutorUtil.createBoundedApplicationPoolExecutor("CidrDebugProcess events", 1);

  /** Tells the session that the program stopped at {@code place}, at the breakpoint {@code breakpoint} when not null. */
  private void stopped(@NotNull DebuggerDriver.StopPlace place, @Nullable com.intellij.xdebugger.breakpoints.XBreakpoint<?> breakpoint) {
    mySessionEvents.execute(() -> {
      CidrSuspendContext context = new CidrSuspendContext(place);
      if (breakpoint == null) {
        getSession().positionReached(context);
      }
      else if (!getSession().breakpointReached(breakpoint, null, context)) {
        resume(context);
      }
    });
  }

  @Override
  public <T> @Nullable T getUserData(@NotNull Key<T> key) {
    return myUserData.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myUserData.putUserData(key, value);
  }

  private volatile @Nullable com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointHandler myWatchpointHandler;

  /**
   * Whether the driver can set watchpoints; false until the driver is there.
   */
  public boolean supportsWatchpoints() {
    DebuggerDriver driver = myDriver;
    return driver != null && driver.supportsWatchpoints();
  }

  /**
   * Whether the driver keeps a watchpoint's lifetime; false until the driver is there.
   */
  public boolean supportsWatchpointLifetime() {
    DebuggerDriver driver = myDriver;
    return driver != null && driver.supportsWatchpointLifetime();
  }

  /**
   * Sets this process's watchpoints in the driver; made on first use.
   */
  public @NotNull com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointHandler getWatchpointHandler() {
    com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointHandler handler = myWatchpointHandler;
    if (handler == null) {
      synchronized (this) {
        handler = myWatchpointHandler;
        if (handler == null) myWatchpointHandler = handler = new com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointHandler(this);
      }
    }
    return handler;
  }

  private final kotlinx.coroutines.CoroutineScope myCoroutineScope = createCoroutineScope();

  private kotlinx.coroutines.CoroutineScope createCoroutineScope() {
    kotlinx.coroutines.CoroutineScope scope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.SupervisorKt.SupervisorJob(null));
    Disposer.register(myProcessDisposable, () -> kotlinx.coroutines.CoroutineScopeKt.cancel(scope, null));
    return scope;
  }

  /**
   * The scope of the coroutines working for this process; cancelled when the process ends.
   */
  public @NotNull kotlinx.coroutines.CoroutineScope getCoroutineScope() {
    return myCoroutineScope;
  }

  // The run-parameters form: the process starts the debugger driver of the run parameters itself, loads the target
  // (doLoadTarget) once the session is initialized and detaches from or destroys it (doDisconnectTarget) on stop.

  private volatile @Nullable LanguageConsoleView myDebuggerConsole;
  private @Nullable RunParameters myRunParameters;
  private @Nullable TextConsoleBuilder myConsoleBuilder;
  /** The console of the program's output, made from the console builder with the process. */
  protected ExecutionConsole myConsole;
  private @NotNull ConsoleFilterProvider myBackendFilterProvider = project -> Filter.EMPTY_ARRAY;
  private boolean myEmulateTerminal;
  private boolean myShowConsole = true;
  private @Nullable TargetProcessHandler myProcessHandler;
  private volatile @Nullable DebuggerDriver.Inferior myInferior;

  protected CidrDebugProcess(@NotNull RunParameters parameters, @NotNull XDebugSession session, @NotNull TextConsoleBuilder consoleBuilder)
    throws ExecutionException {
    this(parameters, session, consoleBuilder, project -> Filter.EMPTY_ARRAY);
  }

  protected CidrDebugProcess(@NotNull RunParameters parameters,
                             @NotNull XDebugSession session,
                             @NotNull TextConsoleBuilder consoleBuilder,
                             @NotNull ConsoleFilterProvider backendFilterProvider) throws ExecutionException {
    this(parameters, session, consoleBuilder, backendFilterProvider, false);
  }

  protected CidrDebugProcess(@NotNull RunParameters parameters,
                             @NotNull XDebugSession session,
                             @NotNull TextConsoleBuilder consoleBuilder,
                             @NotNull ConsoleFilterProvider backendFilterProvider,
                             boolean emulateTerminal) throws ExecutionException {
    this(session);
    myRunParameters = parameters;
    myConsoleBuilder = consoleBuilder;
    myBackendFilterProvider = backendFilterProvider;
    myEmulateTerminal = emulateTerminal;
    myConsole = consoleBuilder.getConsole();
    ArchitectureType architectureType = parameters instanceof TrivialRunParameters trivial
                                        ? trivial.getArchitectureType() : ArchitectureType.UNKNOWN;
    DebuggerDriver driver = parameters.getDebuggerDriverConfiguration().createDriver(new DriverHandler(), architectureType);
    myProcessHandler = new TargetProcessHandler(driver.getProcessHandler());
    driverStarted(driver);
  }

  /**
   * The session's process handler: the program's output and exit code. The debugger's own process is started and ended
   * with it, and this one ends when that one has.
   */
  private static final class TargetProcessHandler extends ProcessHandler {
    private final @NotNull ProcessHandler myDriverHandler;
    private volatile @Nullable Integer myTargetExitCode;

    private TargetProcessHandler(@NotNull ProcessHandler driverHandler) {
      myDriverHandler = driverHandler;
      driverHandler.addProcessListener(new com.intellij.execution.process.ProcessAdapter() {
        @Override
        public void processTerminated(@NotNull com.intellij.execution.process.ProcessEvent event) {
          Integer exitCode = myTargetExitCode;
          notifyProcessTerminated(exitCode != null ? exitCode : event.getExitCode());
        }
      });
    }

    @Override
    public void startNotify() {
      super.startNotify();
      myDriverHandler.startNotify();
    }

    @Override
    protected void destroyProcessImpl() {
      myDriverHandler.destroyProcess();
    }

    @Override
    protected void detachProcessImpl() {
      myDriverHandler.destroyProcess();
    }

    @Override
    public boolean detachIsDefault() {
      return false;
    }

    @Override
    public @Nullable java.io.OutputStream getProcessInput() {
      return null;
    }
  }

  public RunParameters getRunParameters() {
    return myRunParameters;
  }

  public @NotNull ConsoleFilterProvider getBackendFilterProvider() {
    return myBackendFilterProvider;
  }

  public boolean isEmulateTerminal() {
    return myEmulateTerminal;
  }

  /**
   * Whether the session shows a console of the program's output; off where no program runs (e.g. a core dump).
   */
  public boolean getShowConsole() {
    return myShowConsole;
  }

  public void setShowConsole(boolean showConsole) {
    myShowConsole = showConsole;
  }

  @Override
  public @Nullable ExecutionConsole createConsole() {
    TextConsoleBuilder builder = myConsoleBuilder;
    if (!myShowConsole || builder == null) return super.createConsole();
    return myConsole;
  }

  @Override
  protected @Nullable ProcessHandler doGetProcessHandler() {
    return myProcessHandler;
  }

  /**
   * Loads the debuggee into the started driver; the run-parameters form loads it when the session is initialized.
   */
  protected @NotNull DebuggerDriver.Inferior doLoadTarget(@NotNull DebuggerDriver driver) throws ExecutionException {
    throw new ExecutionException("This debug process does not load a target");
  }

  /**
   * Ends the debugging of the debuggee: detaches from it, or destroys it when {@code shouldDestroy}.
   */
  protected void doDisconnectTarget(@NotNull DebuggerDriver.Inferior inferior, boolean shouldDestroy) throws ExecutionException {
    if (shouldDestroy) {
      inferior.destroy();
    }
    else {
      inferior.detach();
    }
  }

  @Override
  public void sessionInitialized() {
    super.sessionInitialized();
    if (myRunParameters == null) return;
    postCommand(driver -> {
      DebuggerDriver.Inferior inferior = myInferior;
      if (inferior == null) myInferior = inferior = doLoadTarget(driver);
      doStartTarget(inferior);
    }).exceptionally(e -> {
      // the session shows why the target did not start, and ends
      if (myProcessHandler != null) myProcessHandler.notifyTextAvailable(CidrDebuggerUtil.getExceptionMessage(e) + "\n", com.intellij.execution.process.ProcessOutputTypes.STDERR);
      getSession().stop();
      return null;
    });
  }

  /**
   * Starts the process before its session is initialized; the run-parameters form has started its driver already
   * and loads the target now, to start it when the session is initialized. Listeners hear of the process first; the
   * registered configurators set it up once the target is loaded.
   */
  public void start() throws ExecutionException {
    myState = State.STARTED;
    getProject().getMessageBus().syncPublisher(CidrDebugProcessListener.TOPIC).processCreated(this, null);
    if (myRunParameters == null) return;
    postCommand((DebuggerStartupCommand)driver -> {
      if (myInferior == null) myInferior = doLoadTarget(driver);
    });
    // The configurators' commands follow the load, so they see the target's symbols (an RTOS is detected by them).
    for (CidrDebugProcessConfigurator configurator : CidrDebugProcessConfigurator.EP_NAME.getExtensionList()) {
      configurator.configure(this);
    }
  }

  /**
   * The stack of {@code thread} with {@code frame} on top, as the frames view shows it; {@code isCurrent} marks the
   * stack of the thread the session stopped in, which is listed under the thread's name unless {@code displayName}
   * is given.
   */
  public @NotNull CidrExecutionStack newExecutionStack(@NotNull com.jetbrains.cidr.execution.debugger.backend.LLThread thread,
                                                       @NotNull com.jetbrains.cidr.execution.debugger.backend.LLFrame frame,
                                                       boolean isCurrent, @Nullable String displayName,
                                                       @Nullable javax.swing.Icon icon) {
    CidrExecutionStack stack = new CidrExecutionStack(this, thread, frame, displayName, icon);
    if (isCurrent) myCurrentStack = stack;
    return stack;
  }

  private volatile @Nullable CidrExecutionStack myCurrentStack;

  /**
   * The stack last made as the current one; null before.
   */
  public @Nullable CidrExecutionStack getCurrentExecutionStack() {
    return myCurrentStack;
  }

  /**
   * The loaded debuggee; null until the target is loaded and after it is disconnected.
   */
  protected DebuggerDriver.Inferior getInferior() {
    return myInferior;
  }

  /**
   * Starts the loaded debuggee; returns its process id.
   */
  protected long doStartTarget(@NotNull DebuggerDriver.Inferior inferior) throws ExecutionException {
    return inferior.start();
  }

  /**
   * The debuggee has ended; processes that react to its end override this.
   */
  public void handleTargetFinished(int exitCode, @Nullable String description) {
  }

  private void disconnectTarget() {
    DebuggerDriver.Inferior inferior = myInferior;
    if (inferior == null) return;
    myInferior = null;
    postCommand(driver -> doDisconnectTarget(inferior, !isDetachDefault()));
  }

  /**
   * The driver has connected to a remote target; processes that wait for the connection override this.
   */
  public void handleConnected(@NotNull String connection) {
  }

  /**
   * What the driver reports about the debuggee, passed on to the process.
   */
  private final class DriverHandler implements DebuggerDriver.Handler {
    @Override
    public void handleConnected(@NotNull String connectionString) {
      CidrDebugProcess.this.handleConnected(connectionString);
    }

    @Override
    public void handleTargetFinished(int exitCode, @Nullable String description) {
      CidrDebugProcess.this.handleTargetFinished(exitCode, description);
      if (myProcessHandler != null) myProcessHandler.myTargetExitCode = exitCode;
      targetEnded(null);
    }

    @Override
    public void handleTargetTerminated(@NotNull DebuggerDriver.ExitStatus exitStatus) {
      Integer exitCode = exitStatus.getExitCode();
      if (exitCode != null) {
        handleTargetFinished(exitCode, exitStatus.getDescription());
      }
      else {
        // a program a signal ended exits with 128 + the signal's number, as a plain run of it does
        if (myProcessHandler != null && exitStatus.getSignal() != null) myProcessHandler.myTargetExitCode = 128 + exitStatus.getSignal();
        targetEnded(exitStatus.getSignal() != null ? "Process finished with signal " + exitStatus.getSignal() : null);
      }
    }

    /**
     * The console shows a signal that ended the program, then the session stops; the session's handler ends with the
     * program's exit code, which the run reports.
     */
    private void targetEnded(@Nullable String message) {
      mySessionEvents.execute(() -> {
        if (myProcessHandler != null && message != null) myProcessHandler.notifyTextAvailable("\n" + message + "\n", com.intellij.execution.process.ProcessOutputTypes.SYSTEM);
        getSession().stop();
      });
    }

    @Override
    public void handleTargetOutput(@NotNull String text, @NotNull Key type) {
      if (myProcessHandler != null) myProcessHandler.notifyTextAvailable(text, type);
    }

    @Override
    public void handleBreakpoint(@NotNull DebuggerDriver.StopPlace stopPlace, int index) {
      stopped(stopPlace, myLineBreakpointHandler.getXBreakpoint(index));
    }

    @Override
    public void handleWatchpoint(@NotNull DebuggerDriver.StopPlace stopPlace, int index) {
      stopped(stopPlace, getWatchpointHandler().getXBreakpoint(index));
    }

    /** gdb stopped the program to delete a watchpoint whose scope it left: the session drops it, says so, and goes on. */
    @Override
    public void handleWatchpointScope(int index) {
      mySessionEvents.execute(() -> {
        com.intellij.xdebugger.breakpoints.XBreakpoint<com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointType.CidrWatchpointProperties> watchpoint =
          getWatchpointHandler().getXBreakpoint(index);
        getWatchpointHandler().handleWatchpointScope(index);
        if (watchpoint != null && myProcessHandler != null && watchpoint.getProperties() != null) {
          myProcessHandler.notifyTextAvailable(com.jetbrains.cidr.execution.CidrDebuggerBundle.message(
            "debug.watchpoint.scope.left", watchpoint.getProperties().getExpr()) + "\n", com.intellij.execution.process.ProcessOutputTypes.SYSTEM);
        }
        resume(null);
      });
    }

    @Override
    public void handleInterrupted(@NotNull DebuggerDriver.StopPlace stopPlace) {
      stopped(stopPlace, null);
    }

    @Override
    public void handleSignal(@NotNull DebuggerDriver.StopPlace stopPlace, @NotNull String signal, @NotNull String meaning) {
      stopped(stopPlace, null);
    }

    @Override
    public void handleException(@NotNull DebuggerDriver.StopPlace stopPlace, @NotNull com.jetbrains.cidr.execution.debugger.memory.Address exceptionAddress,
                                @Nullable String exceptionFile, int exceptionLine, @NotNull String description) {
      stopped(stopPlace, null);
    }
  }

  /**
   * Expressions of the session (watches, evaluation, breakpoint conditions) are typed in the C family language.
   */
  @Override
  public @NotNull XDebuggerEditorsProvider getEditorsProvider() {
    return new XDebuggerEditorsProvider() {
      @Override
      public @NotNull FileType getFileType() {
        return OCFileType.INSTANCE;
      }
    };
  }

  /**
   * Kept on the files of a process's views (memory views) to find the process from the file.
   */
  public static final Key<CidrDebugProcess> DEBUG_PROCESS_KEY = Key.create("CidrDebugProcess.DEBUG_PROCESS_KEY");

  private final @NotNull CidrDebuggerCommandExecutor myCommandExecutor = new CidrDebuggerCommandExecutor(this);
  private volatile @Nullable CidrDebuggerModuleMemory myMemory;

  /**
   * Runs commands on the driver for code that waits for their results (the memory views).
   */
  public @NotNull CidrDebuggerCommandExecutor getDebuggerCommandExecutor() {
    return myCommandExecutor;
  }

  /**
   * The memory view documents (disassembly, hex dump) of this process; made on first use, disposed with the process.
   */
  public @NotNull CidrDebuggerModuleMemory getMemory() {
    CidrDebuggerModuleMemory memory = myMemory;
    if (memory == null) {
      synchronized (this) {
        memory = myMemory;
        if (memory == null) myMemory = memory = new CidrDebuggerModuleMemory(this, myProcessDisposable);
      }
    }
    return memory;
  }

  /**
   * Whether the driver can write the debuggee's memory; false until the driver is there.
   */
  public boolean supportsMemoryWrite() {
    DebuggerDriver driver = myDriver;
    return driver != null && driver.supportsMemoryWrite();
  }

  /**
   * Whether the driver reads registers; false until the driver is there.
   */
  public boolean supportsRegisters() {
    DebuggerDriver driver = myDriver;
    return driver != null && driver.supportsRegisters();
  }

  /**
   * The address spaces besides the default one that memory can be read from; processes of such backends override this.
   */
  public @NotNull List<com.jetbrains.cidr.execution.debugger.memory.AddressQualifier> getAddressQualifiers() {
    return List.of();
  }

  /**
   * The address space plain addresses refer to, or null when the backend knows no address spaces.
   */
  public @Nullable com.jetbrains.cidr.execution.debugger.memory.AddressQualifier getDefaultAddressQualifier() {
    return null;
  }

  private final @NotNull Disposable myUiDisposable = createUiDisposable();
  private volatile @Nullable MemoryViewPanel myHexdumpViewPanel;

  private @NotNull Disposable createUiDisposable() {
    Disposable disposable = Disposer.newDisposable("CidrDebugProcess UI");
    Disposer.register(myProcessDisposable, disposable);
    return disposable;
  }

  /**
   * Disposed with the process; the views and actions the process's UI made go away with it.
   */
  public @NotNull Disposable getUiDisposable() {
    return myUiDisposable;
  }

  /**
   * The name of the backend's address spaces, or null when the backend knows none.
   */
  public @Nullable String getAddressQualifierName() {
    return null;
  }

  /**
   * The address with its address space that the text names, or null when the driver knows no address spaces or the text
   * names none.
   */
  public @Nullable com.jetbrains.cidr.execution.debugger.memory.QualifiedAddress parseQualifiedAddress(@NotNull String text) {
    return myDriver instanceof com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport support
           ? support.parseQualifiedAddress(text) : null;
  }

  /**
   * The memory view of the process's hex dump; made on first use, disposed with the process's UI. Null when no editor
   * can show the hex dump.
   */
  public @Nullable MemoryViewPanel getHexdumpViewPanel() {
    MemoryViewPanel panel = myHexdumpViewPanel;
    if (panel == null) {
      synchronized (this) {
        panel = myHexdumpViewPanel;
        if (panel == null) {
          panel = MemoryViewPanel.create(getProject(), getMemory().getHexdumpDoc());
          if (panel != null) {
            Disposer.register(myUiDisposable, panel);
            myHexdumpViewPanel = panel;
          }
        }
      }
    }
    return panel;
  }
}
