package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.openapi.util.Expirable;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The connection to a debugger engine (gdb, lldb, ...). Each engine gives its own driver; this base keeps
 * what is common to them: the handler that receives the engine's events.
 */
public abstract class DebuggerDriver {
  protected final @NotNull Handler myHandler;

  protected DebuggerDriver(@NotNull Handler handler) {
    myHandler = handler;
  }

  public @NotNull Handler getHandler() {
    return myHandler;
  }

  /**
   * Runs a command in the engine's own command language and returns what the engine printed.
   *
   * @param threadId the thread to run it for, -1 for the current one
   * @param frameIndex the frame to run it for, -1 for the current one
   */
  public abstract @NotNull String executeInterpreterCommand(long threadId, int frameIndex, @NotNull String command)
    throws ExecutionException, DebuggerCommandException;

  /**
   * Whether the engine can move a thread's execution point to another line.
   */
  public boolean supportsJumpToLine() {
    return false;
  }

  /**
   * Moves the execution point of {@code thread} to the (0-based) {@code line} of the file at {@code path}.
   *
   * @param canLeaveFunction whether the line may lie outside the current function
   * @return where the thread stands then
   */
  public @NotNull StopPlace jumpToLine(@NotNull LLThread thread, @NotNull String path, int line, boolean canLeaveFunction)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Jump to line is not supported by this debugger");
  }

  /**
   * Tells the engine that the source file it knows as {@code path} (with {@code hash}, when given) is the local file
   * {@code toPath}; mappings with a lower {@code index} are tried first.
   */
  public abstract void addForcedFileMapping(int index, @NotNull String path, @Nullable DebuggerSourceFileHash hash, @NotNull String toPath)
    throws ExecutionException, DebuggerCommandException;

  /**
   * Tells the engine that source paths starting with {@code from} are found under {@code to}; mappings with a lower
   * {@code index} are tried first.
   */
  public abstract void addPathMapping(int index, @NotNull String from, @NotNull String to)
    throws ExecutionException, DebuggerCommandException;

  /**
   * Receives what happens in the debuggee.
   */
  public interface Handler {
    default void handleTargetStarted() { }

    default void handleRunning() { }

    default void handleInterrupted(@NotNull StopPlace place) { }

    default void handleTargetFinished() { }

    default void handleAttached(int pid) { }

    default void handleDetached() { }

    default void handleExited(int exitCode) { }

    default void handleTargetTerminated(@NotNull ExitStatus status) { }

    default void handleDebugSessionStopRequested() { }

    default void handleBreakpoint(@NotNull StopPlace place, int breakpointId) { }

    default void handleSignal(@NotNull StopPlace place, @NotNull String signal, @NotNull String meaning) { }

    default void handleNotification(@NotNull String message, @NotNull NotificationType type) { }

    default void handleTargetOutput(@NotNull String text, @NotNull Key<?> type) { }

    default void handleDebuggerOutput(@NotNull String text, @NotNull Key<?> type) { }

    default void handleModulesLoaded(@NotNull List<LLModule> modules) { }

    default void handleModulesUnloaded(@NotNull List<LLModule> modules) { }

    default void handleBreakpointLocationsReplaced(int breakpointId, @NotNull List<LLBreakpointLocation> locations) { }
  }

  /**
   * Where a thread stopped.
   */
  public static class StopPlace {
    public final @NotNull LLThread thread;
    public final @NotNull LLFrame frame;

    public StopPlace(@NotNull LLThread thread, @NotNull LLFrame frame) {
      this.thread = thread;
      this.frame = frame;
    }

    @Override
    public String toString() {
      return thread + " at " + frame;
    }
  }

  /**
   * The source languages a debugger reports for a frame.
   */
  public enum DebuggerLanguage {
    C, C_PLUS_PLUS, OBJC, OBJC_PLUS_PLUS, SWIFT, RUST, GO, D, ADA, FORTRAN, PASCAL, COBOL, MODULA, HASKELL, OCAML, OPENCL
  }

  // ---- the engine operations a driver implements (the DAP driver overrides them); defaults say "not supported" ----

  private volatile @NotNull TargetState myState = TargetState.NOT_READY;

  /**
   * The state of the debuggee as the driver last reported it.
   */
  public @NotNull TargetState getState() {
    return myState;
  }

  protected void setState(@NotNull TargetState state) {
    myState = state;
  }

  public abstract @NotNull BaseProcessHandler<?> getProcessHandler();

  /**
   * The process id of the debugger engine itself, when it runs as a local process.
   */
  public @Nullable Long getDebuggerPid() {
    try {
      return getProcessHandler().getProcess().pid();
    }
    catch (UnsupportedOperationException e) {
      return null;
    }
  }

  public @Nullable OutputStream getProcessInput() {
    return null;
  }

  public @NotNull HostMachine getHostMachine() {
    return LocalHost.INSTANCE;
  }

  public void setExpirable(@Nullable Expirable expirable) {
  }

  public boolean isInPromptMode() {
    return false;
  }

  public @NotNull String getPromptText() {
    return "";
  }

  public void setValuesFilteringEnabled(boolean enabled) throws ExecutionException {
  }

  public boolean supportsRegisters() {
    return false;
  }

  public boolean supportsWatchpoints() {
    return false;
  }

  public boolean supportsWatchpointLifetime() {
    return false;
  }

  public boolean isWatchpointValueValidOnlyWhileSuspended() {
    return false;
  }

  public boolean supportsCommandCancellation() {
    return false;
  }

  public boolean supportsSetValue() {
    return false;
  }

  /**
   * Whether stopping the debug session detaches from the debuggee instead of killing it; null when the engine does not say.
   */
  public @Nullable Boolean isDetachOnStop() {
    return null;
  }

  public @NotNull Inferior loadForLaunch(@NotNull Installer installer, @Nullable String architecture) throws ExecutionException {
    throw new ExecutionException("Launching is not supported by this debugger");
  }

  public @NotNull Inferior loadForAttach(int pid) throws ExecutionException {
    throw new ExecutionException("Attaching is not supported by this debugger");
  }

  public @NotNull Inferior loadForAttach(@NotNull String name, boolean wait) throws ExecutionException {
    throw new ExecutionException("Attaching by name is not supported by this debugger");
  }

  public @NotNull Inferior loadCoreDump(@NotNull File coreFile, @Nullable File symbolFile, @Nullable File sysroot,
                                        @NotNull List<PathMapping> sourcePathMappings) throws ExecutionException {
    throw new ExecutionException("Core dumps are not supported by this debugger");
  }

  public @NotNull Inferior loadCoreDump(@NotNull File coreFile, @Nullable File symbolFile, @Nullable File sysroot,
                                        @NotNull List<PathMapping> sourcePathMappings, @NotNull List<String> execSearchPaths)
    throws ExecutionException {
    return loadCoreDump(coreFile, symbolFile, sysroot, sourcePathMappings);
  }

  public @NotNull Inferior loadForRemote(@NotNull String connectionString, @Nullable File symbolFile, @Nullable File sysroot,
                                         @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    throw new ExecutionException("Remote debugging is not supported by this debugger");
  }

  public boolean interrupt() throws ExecutionException {
    return false;
  }

  public boolean resume() throws ExecutionException {
    return false;
  }

  public void stepOver(boolean stepByInstruction) throws ExecutionException {
    throw new ExecutionException("Stepping is not supported by this debugger");
  }

  public void stepOver(@NotNull LLThread thread, boolean stepByInstruction) throws ExecutionException {
    stepOver(stepByInstruction);
  }

  public void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, boolean stepByInstruction) throws ExecutionException {
    throw new ExecutionException("Stepping is not supported by this debugger");
  }

  public void stepInto(@NotNull LLThread thread, boolean forceStepIntoFramesWithNoDebugInfo, boolean stepByInstruction)
    throws ExecutionException {
    stepInto(forceStepIntoFramesWithNoDebugInfo, stepByInstruction);
  }

  public void stepOut(boolean stopInFramesWithNoDebugInfo) throws ExecutionException {
    throw new ExecutionException("Stepping is not supported by this debugger");
  }

  public void stepOut(@NotNull LLThread thread, boolean stopInFramesWithNoDebugInfo) throws ExecutionException {
    stepOut(stopInFramesWithNoDebugInfo);
  }

  public void runTo(@NotNull String path, int line) throws ExecutionException {
    throw new ExecutionException("Run to line is not supported by this debugger");
  }

  public void runTo(@NotNull Address address) throws ExecutionException {
    throw new ExecutionException("Run to address is not supported by this debugger");
  }

  public @NotNull StopPlace jumpToAddress(@NotNull LLThread thread, @NotNull Address address, boolean canLeaveFunction)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Jump to address is not supported by this debugger");
  }

  /**
   * Ends the engine; true when it has ended.
   */
  protected boolean doExit() throws ExecutionException {
    return false;
  }

  public @NotNull LLWatchpoint addWatchpoint(long threadId, int frameIndex, @NotNull LLValue value, @NotNull String expr,
                                             @Nullable LLWatchpoint.Lifetime lifetime, @NotNull LLWatchpoint.AccessType accessType)
    throws ExecutionException, DebuggerCommandException {
    return addWatchpoint(threadId, frameIndex, value, expr, lifetime, accessType, null);
  }

  public @NotNull LLWatchpoint addWatchpoint(long threadId, int frameIndex, @NotNull LLValue value, @NotNull String expr,
                                             @Nullable LLWatchpoint.Lifetime lifetime, @NotNull LLWatchpoint.AccessType accessType,
                                             @Nullable String condition) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Watchpoints are not supported by this debugger");
  }

  public void removeWatchpoint(@NotNull List<Integer> ids) throws ExecutionException, DebuggerCommandException {
    removeCodepoints(ids);
  }

  public @NotNull AddBreakpointResult addBreakpoint(@NotNull String path, int line, @Nullable String condition, boolean ignoreSourceHash)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Line breakpoints are not supported by this debugger");
  }

  public @NotNull AddBreakpointResult addAddressBreakpoint(@NotNull Address address, @Nullable String condition)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Address breakpoints are not supported by this debugger");
  }

  public @Nullable LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Symbolic breakpoints are not supported by this debugger");
  }

  public void removeCodepoints(@NotNull Collection<Integer> ids) throws ExecutionException, DebuggerCommandException {
  }

  public @NotNull List<LLThread> getThreads() throws ExecutionException, DebuggerCommandException {
    return Collections.emptyList();
  }

  public @NotNull ResultList<LLFrame> getFrames(@NotNull LLThread thread, int from, int count, boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    return ResultList.empty();
  }

  public @NotNull List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    return Collections.emptyList();
  }

  public @NotNull List<LLValue> getVariables(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException {
    return getVariables(thread.getId(), frame.getIndex());
  }

  public @NotNull List<LLRegisterSet> getRegisterSets(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException {
    return Collections.emptyList();
  }

  public @NotNull List<LLValue> getRegisters(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException {
    return Collections.emptyList();
  }

  public @NotNull LLValueData getData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Values are not supported by this debugger");
  }

  public @Nullable String getDescription(@NotNull LLValue value, int maxLength) throws ExecutionException, DebuggerCommandException {
    return null;
  }

  public @Nullable Integer getChildrenCount(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return null;
  }

  public @NotNull ResultList<LLValue> getVariableChildren(@NotNull LLValue value, int from, int count)
    throws ExecutionException, DebuggerCommandException {
    return ResultList.empty();
  }

  public @NotNull LLValue evaluate(long threadId, int frameIndex, @NotNull String expression, @Nullable DebuggerLanguage language)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Evaluation is not supported by this debugger");
  }

  public @NotNull LLValue evaluate(@NotNull LLThread thread, @NotNull LLFrame frame, @NotNull String expression,
                                   @Nullable DebuggerLanguage language) throws ExecutionException, DebuggerCommandException {
    return evaluate(thread.getId(), frame.getIndex(), expression, language);
  }

  public void setValue(@NotNull LLValue lvalue, @NotNull String rvalue) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Setting values is not supported by this debugger");
  }

  public @NotNull List<LLInstruction> disassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
    throws ExecutionException, DebuggerCommandException {
    return disassemble(fallbackRange);
  }

  public @NotNull List<LLInstruction> disassemble(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Disassembly is not supported by this debugger");
  }

  public @NotNull List<LLMemoryHunk> dumpMemory(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Reading memory is not supported by this debugger");
  }

  public @NotNull List<LLModule> getLoadedModules() throws ExecutionException, DebuggerCommandException {
    return Collections.emptyList();
  }

  public @NotNull List<LLSection> getModuleSections(@NotNull LLModule module) throws ExecutionException, DebuggerCommandException {
    return Collections.emptyList();
  }

  public @NotNull ShellCommandResult executeShellCommand(@NotNull String executable, @Nullable List<String> params,
                                                         @Nullable String workingDir, int timeoutSecs) throws ExecutionException {
    throw new ExecutionException("Shell commands are not supported by this debugger");
  }

  public @NotNull String executeInterpreterCommand(@NotNull String command) throws ExecutionException, DebuggerCommandException {
    return executeInterpreterCommand(-1, -1, command);
  }

  public @NotNull ResultList<String> completeConsoleCommand(@NotNull String command, int pos) throws ExecutionException {
    return ResultList.empty();
  }

  public void handleSignal(@NotNull String signalName, boolean stop, boolean pass, boolean notify)
    throws ExecutionException, DebuggerCommandException {
  }

  public void cancelSymbolsDownload(@NotNull String details) throws ExecutionException, DebuggerCommandException {
  }

  public @NotNull String getArchitecture() throws ExecutionException, DebuggerCommandException {
    return "";
  }

  public void checkErrors() throws ExecutionException {
  }

  public void addSymbolsFile(@NotNull File file, @Nullable File module) throws ExecutionException {
  }

  // ---- events the driver reports; each keeps the state and passes the event to the handler ----

  protected void handleRunning() {
    setState(TargetState.RUNNING);
    myHandler.handleRunning();
  }

  protected void handleAttached(int pid) {
    myHandler.handleAttached(pid);
  }

  protected void handleDetached() {
    setState(TargetState.FINISHED);
    myHandler.handleDetached();
  }

  protected void handleInterrupted(@NotNull StopPlace place) {
    setState(TargetState.SUSPENDED);
    myHandler.handleInterrupted(place);
  }

  protected void handleBreakpoint(@NotNull StopPlace place, int breakpointId) {
    setState(TargetState.SUSPENDED);
    myHandler.handleBreakpoint(place, breakpointId);
  }

  protected void handleSignal(@NotNull StopPlace place, @NotNull String signal, @NotNull String meaning) {
    setState(TargetState.SUSPENDED);
    myHandler.handleSignal(place, signal, meaning);
  }

  /**
   * The debugger engine itself has ended with {@code exitCode}.
   */
  public void handleExited(int exitCode) {
    setState(TargetState.FINISHED);
    myHandler.handleExited(exitCode);
  }

  protected void handleTargetTerminated(@NotNull ExitStatus exitStatus) {
    setState(TargetState.FINISHED);
    myHandler.handleTargetTerminated(exitStatus);
  }

  protected void handleTargetOutput(@NotNull String text, @NotNull Key<?> type) {
    myHandler.handleTargetOutput(text, type);
  }

  protected void handleDebuggerOutput(@NotNull String text, @NotNull Key<?> type) {
    myHandler.handleDebuggerOutput(text, type);
  }

  protected void handleModulesLoaded(@NotNull List<LLModule> modules) {
    myHandler.handleModulesLoaded(modules);
  }

  protected void handleModulesUnloaded(@NotNull List<LLModule> modules) {
    myHandler.handleModulesUnloaded(modules);
  }

  protected void handleBreakpointLocationsReplaced(int breakpointId, @NotNull List<LLBreakpointLocation> locations) {
    myHandler.handleBreakpointLocationsReplaced(breakpointId, locations);
  }

  /**
   * How important a message of the engine is.
   */
  public enum NotificationType {
    INFO, WARNING, ERROR
  }

  /**
   * What the debuggee is doing.
   */
  public enum TargetState {
    NOT_READY, RUNNING, SUSPENDED, FINISHING, FINISHED
  }

  /**
   * The debuggee started by a driver; {@link #start()} runs it, {@link #detach()} and {@link #destroy()} end the session.
   */
  public abstract class Inferior {
    private volatile boolean myStarted;

    public final long start() throws ExecutionException {
      if (myStarted) throw new ExecutionException("The debuggee has already been started");
      myStarted = true;
      return startImpl();
    }

    public final void detach() throws ExecutionException {
      detachImpl();
    }

    public final boolean destroy() throws ExecutionException {
      return destroyImpl();
    }

    protected abstract long startImpl() throws ExecutionException;

    protected abstract void detachImpl() throws ExecutionException;

    protected abstract boolean destroyImpl() throws ExecutionException;
  }

  /**
   * How the debuggee ended; {@link #UNKNOWN} when the engine could not tell.
   */
  public static class ExitStatus {
    public static final ExitStatus UNKNOWN = new ExitStatus(null);

    private final @Nullable Integer myExitCode;

    public ExitStatus(@Nullable Integer exitCode) {
      myExitCode = exitCode;
    }

    public @Nullable Integer getExitCode() {
      return myExitCode;
    }

    @Override
    public String toString() {
      return myExitCode == null ? "unknown exit status" : "exit code " + myExitCode;
    }
  }

  /**
   * A breakpoint the engine accepted and the places it was resolved to.
   */
  public static class AddBreakpointResult {
    public final @NotNull LLBreakpoint breakpoint;
    public final @NotNull List<LLBreakpointLocation> locations;

    public AddBreakpointResult(@NotNull LLBreakpoint breakpoint, @NotNull List<LLBreakpointLocation> locations) {
      this.breakpoint = breakpoint;
      this.locations = locations;
    }

    public @NotNull LLBreakpoint getBreakpoint() {
      return breakpoint;
    }

    public @NotNull List<LLBreakpointLocation> getLocations() {
      return locations;
    }
  }

  /**
   * A page of items and whether more follow it.
   */
  public static class ResultList<T> {
    public final @NotNull List<T> list;
    public final boolean hasMore;

    public ResultList(@NotNull List<T> list, boolean hasMore) {
      this.list = list;
      this.hasMore = hasMore;
    }

    public static @NotNull <T> ResultList<T> empty() {
      return new ResultList<>(Collections.emptyList(), false);
    }

    public @NotNull List<T> getList() {
      return list;
    }

    public boolean getHasMore() {
      return hasMore;
    }
  }

  /**
   * A breakpoint on functions matching a name or pattern.
   */
  public static class SymbolicBreakpoint {
    private final @NotNull String myPattern;
    private final boolean myRegexpPattern;
    private final @Nullable String myModule;
    private final long myThreadId;
    private final @Nullable String myCondition;

    public SymbolicBreakpoint(@NotNull String pattern, boolean regexpPattern, @Nullable String module, long threadId,
                              @Nullable String condition) {
      myPattern = pattern;
      myRegexpPattern = regexpPattern;
      myModule = module;
      myThreadId = threadId;
      myCondition = condition;
    }

    public @NotNull String getPattern() {
      return myPattern;
    }

    public boolean isRegexpPattern() {
      return myRegexpPattern;
    }

    public @Nullable String getModule() {
      return myModule;
    }

    public long getThreadId() {
      return myThreadId;
    }

    public @Nullable String getCondition() {
      return myCondition;
    }
  }

  /**
   * What a shell command run by the engine gave.
   */
  public static class ShellCommandResult {
    public final int exitCode;
    public final @NotNull String output;

    public ShellCommandResult(int exitCode, @NotNull String output) {
      this.exitCode = exitCode;
      this.output = output;
    }
  }

  /**
   * A source path prefix as the engine knows it ({@code from}) and where the files are found locally ({@code to}).
   */
  public static class PathMapping {
    public final @NotNull String from;
    public final @NotNull String to;

    public PathMapping(@NotNull String from, @NotNull String to) {
      this.from = from;
      this.to = to;
    }
  }
}
