package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.ProcessOutputReaders;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.system.HostMachine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The connection to a debugger engine (gdb, lldb, ...). Each engine gives its own driver; this base keeps
 * what is common to them: the handler that receives the engine's events.
 */
public abstract class DebuggerDriver {
  /** Where an installer leaves the id and the socket of the debug server it started, on the installed command line. */
  public static final Key<String> DEBUGSERVER_ID = Key.create("DEBUGSERVER_ID");
  public static final Key<String> DEBUGSERVER_SOCKET = Key.create("DEBUGSERVER_SOCKET");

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

    default void handleTargetFinished(int exitCode, @Nullable String description) { }

    default void handleTargetTerminated() { }

    default void handleTargetTerminated(@NotNull ExitStatus exitStatus) { }

    default void handleExited(int exitCode) { }

    default void handleBreakpoint(@NotNull StopPlace stopPlace, int index) { }

    default void handleWatchpoint(@NotNull StopPlace stopPlace, int index) { }

    default void handleWatchpointScope(int index) { }

    default void handleSignal(@NotNull StopPlace stopPlace, @NotNull String signal, @NotNull String meaning) { }

    default void handleException(@NotNull StopPlace stopPlace,
                                 @NotNull Address exceptionAddress,
                                 @Nullable String exceptionFile,
                                 int exceptionLine,
                                 @NotNull String description) { }

    default void handleAttached(int pid) { }

    default void handleDetached() { }

    default void handleConnected(@NotNull String connectionString) { }

    default void handleDisconnected() { }

    default void handleTargetOutput(@NotNull String text, @NotNull Key type) { }

    default void handleDebuggerOutput(@NotNull String text, @NotNull Key type) { }

    default void handleNotification(@NotNull String message, @NotNull NotificationType type) { }

    default void handleModulesLoaded(@NotNull List<LLModule> modules) { }

    default void handleModulesUnloaded(@NotNull List<LLModule> modules) { }

    default void handleBreakpointAdded(@NotNull LLBreakpoint breakpoint) { }

    default void handleBreakpointUpdated(@NotNull LLBreakpoint breakpoint) { }

    default void handleBreakpointRemoved(int breakpointId) { }

    default void handleBreakpointLocationsReplaced(int breakpointId, @NotNull List<LLBreakpointLocation> locations) { }

    default void handleSelectedFrameChanged(@NotNull LLThread thread, @NotNull LLFrame frame) { }

    default void handleDebugSessionStopRequested() { }

    /**
     * The engine waits for input: for commands ({@code promptLevel} 0) or in a nested prompt of that level.
     */
    default void handlePrompt(int promptLevel) { }
  }

  /**
   * Where a thread stopped.
   */
  public static class StopPlace {
    public final @NotNull LLThread thread;
    public final @NotNull LLFrame frame;

    public StopPlace(@NotNull LLThread thread, @NotNull LLFrame frame) {
      this(thread, frame, null);
    }

    @Override
    public String toString() {
      return thread + " at " + frame;
    }

    /**
     * The value the function just left returned (after a step out), if the engine told it.
     */
    public final @Nullable LLValue returnValue;

    public StopPlace(@NotNull LLThread thread, @NotNull LLFrame frame, @Nullable LLValue returnValue) {
      this.thread = thread;
      this.frame = frame;
      this.returnValue = returnValue;
    }
  }

  /**
   * A source language a debugger reports for a frame; the known ones are {@link StandardDebuggerLanguage}.
   */
  public interface DebuggerLanguage {
  }

  /**
   * The source languages the debuggers know by name.
   */
  public enum StandardDebuggerLanguage implements DebuggerLanguage {
    C, C_PLUS_PLUS, OBJC, OBJC_PLUS_PLUS, SWIFT, RUST, GO, D, ADA, FORTRAN, PASCAL, COBOL, MODULA, HASKELL, OCAML, OPENCL
  }

  /**
   * Where the debuggee stands, as the driver last reported it.
   */
  public enum TargetState {
    NOT_READY, SUSPENDED, RUNNING, FINISHING, FINISHED
  }

  /**
   * The current target state with the one before it.
   */
  public static final class TargetStateTransition {
    private final @NotNull TargetState myPreviousState;
    private final @NotNull TargetState myCurrentState;

    public TargetStateTransition(@NotNull TargetState previousState, @NotNull TargetState currentState) {
      myPreviousState = previousState;
      myCurrentState = currentState;
    }

    public @NotNull TargetState getPreviousState() {
      return myPreviousState;
    }

    public @NotNull TargetState getCurrentState() {
      return myCurrentState;
    }

    @Override
    public String toString() {
      return myPreviousState + " -> " + myCurrentState;
    }
  }

  /**
   * How the debuggee ended: its exit code, or the signal that ended it, or neither when unknown.
   */
  public static final class ExitStatus {
    public static final ExitStatus UNKNOWN = new ExitStatus(null, null, null);

    private final @Nullable Integer myExitCode;
    private final @Nullable Integer mySignal;
    private final @Nullable String myDescription;

    public ExitStatus(int exitCode) {
      this(exitCode, null, null);
    }

    public ExitStatus(@Nullable Integer exitCode, @Nullable Integer signal, @Nullable String description) {
      myExitCode = exitCode;
      mySignal = signal;
      myDescription = description;
    }

    public static @NotNull ExitStatus fromSignal(int signal) {
      return new ExitStatus(null, signal, null);
    }

    public @Nullable Integer getExitCode() {
      return myExitCode;
    }

    public @Nullable Integer getSignal() {
      return mySignal;
    }

    public @Nullable String getDescription() {
      return myDescription;
    }

    @Override
    public String toString() {
      if (myExitCode != null) return "exit code " + myExitCode;
      if (mySignal != null) return "signal " + mySignal;
      return "unknown exit status";
    }
  }

  /**
   * A part of a longer list, and whether more items follow it.
   */
  public static final class ResultList<T> {
    public final @NotNull List<T> list;
    public final boolean hasMore;

    public ResultList(@NotNull List<T> list, boolean hasMore) {
      this.list = list;
      this.hasMore = hasMore;
    }

    public static <T> @NotNull ResultList<T> create(@NotNull List<T> list, boolean hasMore) {
      return new ResultList<>(list, hasMore);
    }

    public static <T> @NotNull ResultList<T> empty() {
      return new ResultList<>(Collections.emptyList(), false);
    }
  }

  /**
   * Source paths starting with {@code from} are found under {@code to}.
   */
  public static final class PathMapping {
    public final @NotNull String from;
    public final @NotNull String to;

    public PathMapping(@NotNull String from, @NotNull String to) {
      this.from = from;
      this.to = to;
    }

    @Override
    public String toString() {
      return from + " -> " + to;
    }
  }

  /**
   * A breakpoint the engine set, with the code locations it resolved to.
   */
  public static final class AddBreakpointResult {
    private final @NotNull LLBreakpoint myBreakpoint;
    private final @NotNull List<LLBreakpointLocation> myBreakpointLocations;

    public AddBreakpointResult(@NotNull LLBreakpoint breakpoint, @NotNull List<LLBreakpointLocation> breakpointLocations) {
      myBreakpoint = breakpoint;
      myBreakpointLocations = breakpointLocations;
    }

    public @NotNull LLBreakpoint getBreakpoint() {
      return myBreakpoint;
    }

    public @NotNull List<LLBreakpointLocation> getBreakpointLocations() {
      return myBreakpointLocations;
    }
  }

  /**
   * A breakpoint on the functions whose names match {@code pattern}.
   */
  public static class SymbolicBreakpoint {
    private final @NotNull String myPattern;
    private final @Nullable String myCondition;

    public SymbolicBreakpoint(@NotNull String pattern, @Nullable String condition) {
      myPattern = pattern;
      myCondition = condition;
    }

    public @NotNull String getPattern() {
      return myPattern;
    }

    public @Nullable String getCondition() {
      return myCondition;
    }

    private boolean myRegexpPattern;
    private @Nullable String myModule;
    private long myThreadId = -1;

    /**
     * A breakpoint on the functions matching {@code pattern}, a regular expression when {@code regexpPattern}, only in
     * {@code module} when given and only for the thread {@code threadId} when it is positive.
     */
    public SymbolicBreakpoint(@NotNull String pattern, @Nullable String condition, boolean regexpPattern, @Nullable String module,
                              long threadId) {
      this(pattern, condition);
      myRegexpPattern = regexpPattern;
      myModule = module;
      myThreadId = threadId;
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
  }

  /**
   * What a shell command run by the debugger's host printed and how it ended.
   */
  public static final class ShellCommandResult {
    private final @NotNull String myOutput;
    private final int myExitCode;
    private final int mySignal;

    public ShellCommandResult(@NotNull String output, int exitCode, int signal) {
      myOutput = output;
      myExitCode = exitCode;
      mySignal = signal;
    }

    public @NotNull String getOutput() {
      return myOutput;
    }

    public int getExitCode() {
      return myExitCode;
    }

    public int getSignal() {
      return mySignal;
    }
  }

  /**
   * How important a message for the user is.
   */
  public enum NotificationType {
    INFO, WARNING, ERROR
  }

  /**
   * The debuggee a driver has loaded: started, detached from or destroyed once.
   */
  public abstract class Inferior {
    private volatile boolean myStarted;

    /**
     * Starts (or attaches to) the debuggee.
     *
     * @return its process id; 0 where there is no local process
     */
    public final long start() throws ExecutionException {
      if (myStarted) throw new ExecutionException("The debuggee has already been started");
      myStarted = true;
      long pid = startImpl();
      handleTargetStarted();
      return pid;
    }

    public final void detach() throws ExecutionException {
      setState(TargetState.FINISHING);
      detachImpl();
    }

    /**
     * Ends the debuggee.
     *
     * @return whether it was running and got ended
     */
    public final boolean destroy() throws ExecutionException {
      setState(TargetState.FINISHING);
      return destroyImpl();
    }

    /** The driver that loaded the debuggee. */
    public @NotNull DebuggerDriver getDriver() {
      return DebuggerDriver.this;
    }

    protected abstract long startImpl() throws ExecutionException;

    protected abstract void detachImpl() throws ExecutionException;

    protected abstract boolean destroyImpl() throws ExecutionException;
  }

  private final AtomicReference<TargetStateTransition> myStateTransition =
    new AtomicReference<>(new TargetStateTransition(TargetState.NOT_READY, TargetState.NOT_READY));

  /**
   * Whether the debuggee's output is still to be redirected to files the driver reads; cleared where it goes to a terminal.
   */
  protected boolean myToRedirect = true;

  private volatile @Nullable ProcessOutputReaders myOutputReaders;
  private volatile boolean myKeepOutputReadersOnFinish;

  public @NotNull TargetState getState() {
    return myStateTransition.get().getCurrentState();
  }

  public @NotNull TargetStateTransition getStateTransition() {
    return myStateTransition.get();
  }

  /**
   * Moves to {@code state}; a finished target stays finished.
   */
  protected void setState(@NotNull TargetState state) {
    while (true) {
      TargetStateTransition current = myStateTransition.get();
      if (current.getCurrentState() == TargetState.FINISHED) return;
      if (myStateTransition.compareAndSet(current, new TargetStateTransition(current.getCurrentState(), state))) return;
    }
  }

  /**
   * The time a command may take, in milliseconds.
   */
  public static long getTimeoutMs() {
    return Registry.intValue("cidr.debugger.timeout", 30000);
  }

  /**
   * The time loading a debuggee (launch, attach, core) may take, in milliseconds.
   */
  public static long getLoadTimeoutMs() {
    return Registry.intValue("cidr.debugger.timeout.load", 60000);
  }

  /**
   * The time an evaluation may take, in milliseconds.
   */
  public static long getEvaluationTimeoutMs() {
    return Registry.intValue("cidr.debugger.timeout.evaluate", 30000);
  }

  /**
   * The text as a C string literal: quoted, with backslashes, quotes and control characters escaped.
   */
  public static @NotNull String stringify(@Nullable String text) {
    if (text == null) return "\"\"";
    StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"' -> sb.append("\\\"");
        case '\\' -> sb.append("\\\\");
        case '\n' -> sb.append("\\n");
        case '\r' -> sb.append("\\r");
        case '\t' -> sb.append("\\t");
        default -> sb.append(c);
      }
    }
    return sb.append('"').toString();
  }

  /**
   * An address as the engines print it: hexadecimal with "0x", or decimal.
   *
   * @throws ExecutionException when the text is no address
   */
  public static @NotNull Address parseAddress(@NotNull String text) throws ExecutionException {
    String trimmed = text.trim();
    try {
      if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
        return Address.parseHexString(trimmed);
      }
      return Address.fromUnsignedLong(Long.parseUnsignedLong(trimmed));
    }
    catch (NumberFormatException e) {
      throw new ExecutionException("Not an address: " + text, e);
    }
  }

  // -- loading and running the debuggee

  public abstract @NotNull Inferior loadForLaunch(@NotNull Installer installer, @Nullable String architecture) throws ExecutionException;

  public abstract @NotNull Inferior loadForAttach(int pid) throws ExecutionException;

  public abstract @NotNull Inferior loadForAttach(@NotNull String name, boolean wait) throws ExecutionException;

  public abstract @NotNull Inferior loadCoreDump(@NotNull File coreFile,
                                                 @Nullable File symbolFile,
                                                 @Nullable File sysroot,
                                                 @NotNull List<PathMapping> sourcePathMappings) throws ExecutionException;

  /**
   * Loads a core dump; {@code execSearchPaths} are where the engine looks for the binaries it names.
   */
  public @NotNull Inferior loadCoreDump(@NotNull File coreFile,
                                        @Nullable File symbolFile,
                                        @Nullable File sysroot,
                                        @NotNull List<PathMapping> sourcePathMappings,
                                        @NotNull List<String> execSearchPaths) throws ExecutionException {
    return loadCoreDump(coreFile, symbolFile, sysroot, sourcePathMappings);
  }

  public abstract @NotNull Inferior loadForRemote(@NotNull String connectionString,
                                                  @Nullable File symbolFile,
                                                  @Nullable File sysroot,
                                                  @NotNull List<PathMapping> pathMappings) throws ExecutionException;

  public abstract boolean interrupt() throws ExecutionException;

  public abstract boolean resume() throws ExecutionException;

  public abstract void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, boolean stepByInstruction) throws ExecutionException;

  public abstract void stepOver(boolean stepByInstruction) throws ExecutionException;

  public abstract void stepOut(boolean stopInFramesWithNoDebugInfo) throws ExecutionException;

  public abstract void stepInto(@NotNull LLThread thread, boolean forceStepIntoFramesWithNoDebugInfo, boolean stepByInstruction)
    throws ExecutionException;

  public abstract void stepOver(@NotNull LLThread thread, boolean stepByInstruction) throws ExecutionException;

  public abstract void stepOut(@NotNull LLThread thread, boolean stopInFramesWithNoDebugInfo) throws ExecutionException;

  public abstract void runTo(@NotNull String path, int line) throws ExecutionException;

  public abstract void runTo(@NotNull Address address) throws ExecutionException;

  /**
   * Moves the execution point of {@code thread} to {@code address}.
   */
  public @NotNull StopPlace jumpToAddress(@NotNull LLThread thread, @NotNull Address address, boolean canLeaveFunction)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Jump to address is not supported by this debugger");
  }

  /**
   * Ends the engine.
   *
   * @return whether it was asked to exit
   */
  public boolean exit() throws ExecutionException {
    setState(TargetState.FINISHING);
    return doExit();
  }

  protected abstract boolean doExit() throws ExecutionException;

  // -- break- and watchpoints

  public boolean supportsWatchpointLifetime() {
    return false;
  }

  public abstract @NotNull LLWatchpoint addWatchpoint(long threadId,
                                                      int frameIndex,
                                                      @NotNull LLValue value,
                                                      @NotNull String expr,
                                                      @Nullable LLWatchpoint.Lifetime lifetime,
                                                      @NotNull LLWatchpoint.AccessType accessType)
    throws ExecutionException, DebuggerCommandException;

  public abstract void removeWatchpoint(@NotNull List<Integer> ids) throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull AddBreakpointResult addBreakpoint(@NotNull String path, int line, @Nullable String condition, boolean ignoreSourceHash)
    throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull AddBreakpointResult addAddressBreakpoint(@NotNull Address address, @Nullable String condition)
    throws ExecutionException, DebuggerCommandException;

  public abstract @Nullable LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint)
    throws ExecutionException, DebuggerCommandException;

  public abstract void removeCodepoints(@NotNull Collection<Integer> ids) throws ExecutionException, DebuggerCommandException;

  // -- threads, frames, values

  public abstract @NotNull List<LLThread> getThreads() throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull ResultList<LLFrame> getFrames(@NotNull LLThread thread, int from, int count, boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull List<LLValue> getVariables(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull LLValueData getData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException;

  public abstract @Nullable String getDescription(@NotNull LLValue value, int maxLength) throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull ResultList<LLValue> getVariableChildren(@NotNull LLValue value, int from, int count)
    throws ExecutionException, DebuggerCommandException;

  public abstract @Nullable Integer getChildrenCount(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull LLValue evaluate(long threadId, int frameIndex, @NotNull String expression, @Nullable DebuggerLanguage language)
    throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull LLValue evaluate(@NotNull LLThread thread, @NotNull LLFrame frame, @NotNull String expression,
                                            @Nullable DebuggerLanguage language) throws ExecutionException, DebuggerCommandException;

  public abstract void setValuesFilteringEnabled(boolean enabled);

  public boolean supportsFreezeOtherThreads() {
    return false;
  }

  public void freezeOtherThreads(@NotNull LLThread thread) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Freezing threads is not supported by this debugger");
  }

  public void unfreezeAllThreads(@NotNull LLThread thread) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Freezing threads is not supported by this debugger");
  }

  // -- memory, code, registers, modules

  public abstract @NotNull List<LLInstruction> disassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
    throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull List<LLInstruction> disassemble(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull List<LLMemoryHunk> dumpMemory(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException;

  public boolean supportsMemoryWrite() {
    return false;
  }

  public void writeMemory(@NotNull Address address, byte[] bytes) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Writing memory is not supported by this debugger");
  }

  public boolean supportsRegisters() {
    return false;
  }

  public @NotNull List<LLValue> getRegisters(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Registers are not supported by this debugger");
  }

  /**
   * The registers named in {@code registerNames}.
   */
  public @NotNull List<LLValue> getRegisters(@NotNull LLThread thread, @NotNull LLFrame frame, @NotNull Set<String> registerNames)
    throws ExecutionException, DebuggerCommandException {
    List<LLValue> result = new ArrayList<>();
    for (LLValue register : getRegisters(thread, frame)) {
      if (registerNames.contains(register.getName())) result.add(register);
    }
    return result;
  }

  public @NotNull List<LLRegisterSet> getRegisterSets() throws ExecutionException, DebuggerCommandException {
    return Collections.emptyList();
  }

  public abstract @Nullable String getArchitecture() throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull List<LLModule> getLoadedModules() throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull List<LLSection> getModuleSections(@NotNull LLModule module) throws ExecutionException, DebuggerCommandException;

  public abstract void addSymbolsFile(@NotNull File file, @Nullable File module) throws ExecutionException;

  public void cancelSymbolsDownload(@NotNull String details) throws ExecutionException, DebuggerCommandException {
  }

  // -- the engine's console and process

  public abstract @NotNull String executeInterpreterCommand(@NotNull String command) throws ExecutionException, DebuggerCommandException;

  public abstract @NotNull ShellCommandResult executeShellCommand(@NotNull String executable,
                                                                  @Nullable List<String> params,
                                                                  @Nullable String workingDir,
                                                                  int timeoutSecs) throws ExecutionException;

  public abstract @NotNull ResultList<String> completeConsoleCommand(@NotNull String command, int pos) throws ExecutionException;

  public abstract void handleSignal(@NotNull String signalName, boolean stop, boolean pass, boolean notify)
    throws ExecutionException, DebuggerCommandException;

  /**
   * Throws the first error the engine reported for a command nobody waited for.
   */
  public abstract void checkErrors() throws ExecutionException;

  public boolean isInPromptMode() {
    return false;
  }

  public @Nullable String getPromptText() {
    return null;
  }

  /**
   * Tells the engine the size of the terminal the debuggee writes to.
   */
  public void resize(int columns, int rows) throws DebuggerCommandException, ExecutionException {
  }

  public abstract @NotNull BaseProcessHandler getProcessHandler();

  /**
   * Where the debuggee's standard input goes, if the driver can write to it.
   */
  public @Nullable OutputStream getProcessInput() {
    return null;
  }

  public abstract @NotNull HostMachine getHostMachine();

  /**
   * Waits until the handler got the events the driver has sent so far; they are handed on as they come, so there is nothing to wait for here.
   */
  public void waitHandlerProcessed() {
  }

  protected @NotNull BaseProcessHandler createDebugProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                                  @NotNull DebuggerDriverConfiguration configuration)
    throws ExecutionException {
    return configuration.createDebugProcessHandler(commandLine);
  }

  /**
   * Shows the command line the debuggee is started with in its output.
   */
  protected void printTargetCommandLine(@NotNull GeneralCommandLine commandLine) {
    handleTargetOutput(commandLine.getCommandLineString() + "\n", ProcessOutputTypes.SYSTEM);
  }

  /**
   * Creates the files (or named pipes) the debuggee's output is redirected to, and reads them as the debuggee's output.
   *
   * @param keepOnFinish whether the readers stay open when the debuggee finishes (else they are closed then)
   */
  protected @NotNull ProcessOutputReaders initReaders(@NotNull HostMachine hostMachine,
                                                      @NotNull GeneralCommandLine commandLine,
                                                      boolean useNamedPipes,
                                                      boolean keepOnFinish) throws ExecutionException {
    ProcessOutputReaders readers = new ProcessOutputReaders(commandLine, useNamedPipes && !hostMachine.isRemote()) {
      @Override
      protected void onTextAvailable(@NotNull String text, @NotNull Key type) {
        handleTargetOutput(text, type);
      }
    };
    ProcessOutputReaders previous = myOutputReaders;
    if (previous != null) previous.close();
    myOutputReaders = readers;
    myKeepOutputReadersOnFinish = keepOnFinish;
    return readers;
  }

  /**
   * Reads the terminal the debuggee writes to, as its output.
   */
  protected void initTerminalReader(@NotNull GeneralCommandLine commandLine, @NotNull InputStream terminalOutput) {
    Thread reader = new Thread(() -> {
      char[] buffer = new char[8192];
      try (Reader in = new InputStreamReader(terminalOutput, commandLine.getCharset())) {
        int read;
        while ((read = in.read(buffer)) >= 0) {
          if (read > 0) handleTargetOutput(new String(buffer, 0, read), ProcessOutputTypes.STDOUT);
        }
      }
      catch (IOException e) {
        CidrDebuggerLog.LOG.debug(e);
      }
    }, "Debuggee terminal reader");
    reader.setDaemon(true);
    reader.start();
  }

  // -- events from the engine, handed on to the handler

  protected void handleTargetStarted() {
    myHandler.handleTargetStarted();
  }

  protected void handleRunning() {
    setState(TargetState.RUNNING);
    myHandler.handleRunning();
  }

  protected void handleInterrupted(@NotNull StopPlace place) {
    setState(TargetState.SUSPENDED);
    myHandler.handleInterrupted(place);
  }

  protected void handleBreakpoint(@NotNull StopPlace stopPlace, int index) {
    setState(TargetState.SUSPENDED);
    myHandler.handleBreakpoint(stopPlace, index);
  }

  protected void handleWatchpoint(@NotNull StopPlace stopPlace, int index) {
    setState(TargetState.SUSPENDED);
    myHandler.handleWatchpoint(stopPlace, index);
  }

  protected void handleWatchpointScope(int index) {
    setState(TargetState.SUSPENDED);
    myHandler.handleWatchpointScope(index);
  }

  protected void handleSignal(@NotNull StopPlace stopPlace, @NotNull String signal, @NotNull String meaning) {
    setState(TargetState.SUSPENDED);
    myHandler.handleSignal(stopPlace, signal, meaning);
  }

  protected void handleException(@NotNull StopPlace stopPlace,
                                 @NotNull Address exceptionAddress,
                                 @Nullable String exceptionFile,
                                 int exceptionLine,
                                 @NotNull String description) {
    setState(TargetState.SUSPENDED);
    myHandler.handleException(stopPlace, exceptionAddress, exceptionFile, exceptionLine, description);
  }

  protected void handleTargetTerminated(@NotNull ExitStatus exitStatus) {
    setState(TargetState.FINISHED);
    closeOutputReaders();
    myHandler.handleTargetTerminated(exitStatus);
  }

  protected void handleTargetTerminated() {
    handleTargetTerminated(ExitStatus.UNKNOWN);
  }

  protected void handleTargetFinished(int exitCode, @Nullable String description) {
    setState(TargetState.FINISHED);
    closeOutputReaders();
    myHandler.handleTargetFinished(exitCode, description);
  }

  /**
   * The engine's own process ended.
   */
  public void handleExited(int exitCode) {
    setState(TargetState.FINISHED);
    closeOutputReaders();
    myHandler.handleExited(exitCode);
  }

  protected void handleAttached(int pid) {
    myHandler.handleAttached(pid);
  }

  protected void handleDetached() {
    setState(TargetState.FINISHED);
    closeOutputReaders();
    myHandler.handleDetached();
  }

  protected void handleConnected(@NotNull String connectionString) {
    myHandler.handleConnected(connectionString);
  }

  protected void handleDisconnected() {
    myHandler.handleDisconnected();
  }

  protected void handleTargetOutput(@NotNull String text, @NotNull Key type) {
    myHandler.handleTargetOutput(text, type);
  }

  protected void handleDebuggerOutput(@NotNull String text, @NotNull Key type) {
    myHandler.handleDebuggerOutput(text, type);
  }

  protected void handleModulesLoaded(@NotNull List<LLModule> modules) {
    myHandler.handleModulesLoaded(modules);
  }

  protected void handleModulesUnloaded(@NotNull List<LLModule> modules) {
    myHandler.handleModulesUnloaded(modules);
  }

  protected void handleBreakpointAdded(@NotNull LLBreakpoint breakpoint) {
    myHandler.handleBreakpointAdded(breakpoint);
  }

  protected void handleBreakpointUpdated(@NotNull LLBreakpoint breakpoint) {
    myHandler.handleBreakpointUpdated(breakpoint);
  }

  protected void handleBreakpointRemoved(int breakpointId) {
    myHandler.handleBreakpointRemoved(breakpointId);
  }

  protected void handleBreakpointLocationsReplaced(int breakpointId, @NotNull List<LLBreakpointLocation> locations) {
    myHandler.handleBreakpointLocationsReplaced(breakpointId, locations);
  }

  protected void handleSelectedFrameChanged(@NotNull LLThread thread, @NotNull LLFrame frame) {
    myHandler.handleSelectedFrameChanged(thread, frame);
  }

  private void closeOutputReaders() {
    if (myKeepOutputReadersOnFinish) return;
    ProcessOutputReaders readers = myOutputReaders;
    myOutputReaders = null;
    if (readers != null) readers.close();
  }

  /**
   * Set on a debuggee's command line that is to run in a console of its own.
   */
  public static final Key<Boolean> USE_EXTERNAL_CONSOLE_KEY = Key.create("DebuggerDriver.USE_EXTERNAL_CONSOLE");

  /**
   * The engine is ready for commands.
   */
  protected void handlePrompt() {
    handlePrompt(0);
  }

  protected void handlePrompt(int promptLevel) {
    myHandler.handlePrompt(promptLevel);
  }

  /**
   * Whether a signal the debuggee got ends it for sure (no handler can catch it).
   */
  protected static boolean isTargetTerminationSignal(@Nullable String signalName) {
    return "SIGKILL".equals(signalName);
  }

  // ---- what the DAP driver (034) overrides besides the above; defaults say "not supported" ----

  /** Whether the engine sets watchpoints (addWatchpoint): the GDB and LLDB engines do; the DAP driver asks its adapter. */
  public boolean supportsWatchpoints() {
    return true;
  }

  /**
   * Whether a watchpoint's value can be read only while the debuggee is suspended.
   */
  public boolean isWatchpointValueValidOnlyWhileSuspended() {
    return false;
  }

  /**
   * Whether a command still pending may be cancelled when its caller gives up on it.
   */
  public boolean supportsCommandCancellation() {
    return false;
  }

  /**
   * Commands are dropped once {@code expirable} has expired (e.g. the session moved on).
   */
  public void setExpirable(@Nullable com.intellij.openapi.util.Expirable expirable) {
  }

  /**
   * The process id of the debugger engine itself, when it runs as a process of this machine.
   */
  public @Nullable Long getDebuggerPid() {
    try {
      return getProcessHandler().getProcess().pid();
    }
    catch (UnsupportedOperationException e) {
      return null;
    }
  }

  /**
   * A watchpoint that only triggers when {@code condition} holds.
   */
  public @NotNull LLWatchpoint addWatchpoint(long threadId,
                                             int frameIndex,
                                             @NotNull LLValue value,
                                             @NotNull String expr,
                                             @Nullable LLWatchpoint.Lifetime lifetime,
                                             @NotNull LLWatchpoint.AccessType accessType,
                                             @Nullable String condition) throws ExecutionException, DebuggerCommandException {
    if (condition != null) throw new DebuggerCommandException("Conditional watchpoints are not supported by this debugger");
    return addWatchpoint(threadId, frameIndex, value, expr, lifetime, accessType);
  }

  /**
   * The register sets of {@code frame}; by default the sets the engine reports for the whole target.
   */
  public @NotNull List<LLRegisterSet> getRegisterSets(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException {
    return getRegisterSets();
  }

  public boolean supportsSetValue() {
    return false;
  }

  public void setValue(@NotNull LLValue lvalue, @NotNull String rvalue) throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Setting values is not supported by this debugger");
  }

  /**
   * Whether ending the session detaches from the debuggee instead of killing it; null when the engine does not say.
   */
  public @Nullable Boolean isDetachOnStop() {
    return null;
  }
}
