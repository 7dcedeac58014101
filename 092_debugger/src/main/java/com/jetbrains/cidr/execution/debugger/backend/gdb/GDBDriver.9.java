package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.UnixProcessManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.VersionUtil;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandTimedOutException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationTimedOutException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerIllegalStateException;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.jetbrains.cidr.execution.debugger.backend.LLSection;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.execution.debugger.memory.AddressUtil;
import com.jetbrains.cidr.util.events.CidrEventSpan;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GDBDriver extends DebuggerDriver {
  /**
   * Needs at least one parenthesised group after "GNU gdb", allowing one level of nesting. Group 1
   * is major.minor with an optional patch, e.g. "GNU gdb (GDB) 12.1" gives "12.1".
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile("^GNU gdb (?:\\([^()]*(?:(?:\\([^()]+\\))[^()]*)*\\))+[^\\d]*(\\d+\\.\\d+(?:\\.\\d+)?).*");

  /**
   * Skips leading lines starting with '+'. Group 1 holds the real type from the comment form,
   * otherwise group 2 holds the plain type. The output must end with a newline.
   */
  private static final Pattern WHATIS_TYPE_OUTPUT = Pattern.compile("^(?:\\+.*?\\n)*type = (?:(?:/\\* real type = (.*) \\*/\\n.*)|(.*))\\n");
  /**
   * For example `0x4005d4 <sym> "hi"` gives value "0x4005d4" and description "\"hi\"". Group 2
   * keeps the quotes, an optional one-letter prefix and a trailing "...".
   */
  private static final Pattern VALUE_DESCRIPTION_PATTERN = Pattern.compile("^(0x\\p{XDigit}+)(?: <.+?>)?(?: (\\w?\".*\"(?:\\.\\.\\.)?))?$");

  @NlsSafe
  private final @NotNull String myInterruptSignalName;

  private @Nullable Version myGdbVersion;
  private boolean myWindowsIoRedirectionEnabled;
  private boolean myUseExternalConsoleRequested;

  private final AtomicReference<GDBArchInfo> myCachedArchInfo = new AtomicReference<>();

  @Nullable
  private volatile String myLastCommand = null;
  private boolean myIsConsoleCommand;

  public interface Command<T> {
    @Nullable T call() throws ExecutionException, DebuggerCommandException;

    /**
     * A negative value means no timeout.
     */
    default long getTimeout() {
      return getTimeoutMs();
    }
  }

  /**
   * Refused while the target is RUNNING.
   */
  public interface SuspendedCommand<T> extends Command<T> {
  }

  /**
   * Console command output may be consumed by prompt handling, and these commands skip the
   * prompt-mode check.
   */
  private abstract static class ConsoleCommand<T> extends EvaluationCommand<T> {
    ConsoleCommand(@NotNull String expression) {
      super(expression);
    }
  }

  private final ExecutorService myCommandExecutor;
  private final BlockingQueue<Response> myResultQueue = new LinkedBlockingQueue<>();

  private void doProcessStreamRecord(GDBResponse.StreamRecord record) {
    String text = record.getText();
    switch (record.getCategory()) {
      case target -> handleTargetOutput(text, ProcessOutputTypes.STDOUT);
      case console -> {
        // While a console command runs, text consumed by prompt handling is not parsed for the
        // version, not appended to the console output and not echoed.
        if (myIsConsoleCommand && enterPromptMode(text)) {
          break;
        }
        // Each console line is tried until one matches VERSION_PATTERN. After that, the version
        // and the Windows redirection flag are fixed. Redirection needs a major version of 8 or
        // higher, text without "cygwin", the registry override off and no external console
        // requested.
        if (myGdbVersion == null) {
          myGdbVersion = VersionUtil.parseVersion(text, VERSION_PATTERN);
          myWindowsIoRedirectionEnabled = isWindows() && !StringUtil.containsIgnoreCase(text, "cygwin")
                                          && myGdbVersion != null && myGdbVersion.major >= 8
                                          && !Registry.is("cidr.debugger.gdb.workaround.windows.forceExternalConsole", false)
                                          && !myUseExternalConsoleRequested;
        }
        myCommunication.consoleOutput.append(text);
        // Console output is also shown in the debugger console
        handleDebuggerOutput(text, ProcessOutputTypes.STDOUT);
      }
      case log -> handleDebuggerOutput(text, ProcessOutputTypes.STDOUT);
    }
  }

  private void doProcessResultRecord(GDBResponse.ResultRecord record) throws ExecutionException {
    setPromptMode(0);

    switch (record.getType()) {
      // No response is queued for these result types.
      case continuing, stepping -> {
        return;
      }
      case running -> {
        myStopPlace = null;
        handleRunning();
        if (myCommunication.suppressRunningResult) return;
      }
      case error -> {
        GDBTuple tuple = record.getResultList();
        String reason = tuple.getString("reason");
        if ("breakpoint-hit".equals(reason)) {
          // The breakpoint is processed asynchronously, and the record is still queued as a
          // response. Checked exceptions are wrapped because thenAccept cannot throw them.
          doReadStopPlaceAsync(tuple).thenAccept(stopPlace -> {
            myStopPlace = stopPlace;
            try {
              processBreakpointHit(stopPlace, tuple, myCommunication);
            } catch (ExecutionException e) {
              throw new CompletionException(e);
            }
          });
        }
      }
    }

    myResultQueue.offer(myCommunication.createResponse(record));
  }

  /**
   * Destroy commands time out after 1500 ms and skip the prompt-mode check.
   */
  protected interface DestroyCommand extends Command<Boolean> {
    @Override
    default long getTimeout() {
      return 1500;
    }
  }

  private void doProcessAsyncRecord(GDBResponse.AsyncRecord record) throws ExecutionException {
    String type = record.getType().getValue();
    switch (record.getCategory()) {
      case exec -> {
        if (!type.equals("stopped")) return;

        // Exit stops are not handled as stops here. The state is expected to be FINISHED already.
        if (record.getResultList().getAll("reason", String.class).stream().anyMatch(reason -> reason.startsWith("exited"))) {
          TargetState state = getState();
          CidrDebuggerLog.LOG.assertTrue(state == TargetState.FINISHED, "Finished state should have been reported already: " + state);
          return;
        }

        // A stop consumed by the pending attach notification is not reported.
        if (myPendingForAttachNotification.tryUp()) {
          return;
        }

        // The configured signal name is given without its prefix, for example "INT" compares as
        // "SIGINT".
        myIsInterruptedStop = record.getResultList().getString("reason", "").equals("signal-received") &&
                              (record.getResultList().getString("signal-name", "").equals("SIGINT") ||
                               record.getResultList().getString("signal-name", "").equals("SIGTRAP") ||
                               record.getResultList().getString("signal-name", "").equals("SIG" + myInterruptSignalName));
        // tryUp is evaluated first, so it runs for every stop and not only for interrupts. When it
        // succeeds and the stop is an interrupt, that stop was requested internally and is not
        // reported further.
        if (myStopSemaphore.tryUp() && myIsInterruptedStop) return;

        // Captured before the async read, so the callback uses the communication that was current
        // when this stop arrived, even if myCommunication is replaced in the meantime.
        Communication commited = myCommunication;
        doReadStopPlaceAsync(record.getResultList())
          .thenAccept(sp -> {
            myStopPlace = sp;
            try {
              doProcessAsyncStopPlace(sp, record.getResultList(), commited);
            } catch (ExecutionException e) {
              throw new CompletionException(e);
            }
          });
      }

      case notify -> {
        @NotNull GDBTuple resultTuple = record.getResultList();
        switch (type) {
          case "library-loaded" -> {
            String moduleName = resultTuple.getString("id");
            if (moduleName != null) {
              LLModule module = new LLModule(moduleName);
              handleModulesLoaded(Collections.singletonList(module));

              GDBTuple ranges = resultTuple.getTuple("ranges");
              if (ranges != null) {
                // Each range is end-exclusive, so a range with from equal to to is empty and
                // skipped.
                for (Object o : ranges) {
                  GDBTuple range = (GDBTuple)o;
                  Address from = range.getAddress("from");
                  Address to = range.getAddress("to");
                  if (from != null && to != null) {
                    AddressRange addressRange = AddressUtil.addressRangeExclusive(from, to);
                    if (!addressRange.isEmpty()) {
                      myModuleMap.addModule(addressRange, module);
                    }
                  }
                }
              }
            }
            // The section cache is dropped on every load, even when the event has no id.
            mySectionsMap = null;
          }
          case "library-unloaded" -> {
            String moduleName = resultTuple.getString("id");
            if (moduleName != null) {
              LLModule module = new LLModule(moduleName);
              handleModulesUnloaded(Collections.singletonList(module));
              myModuleMap.removeModule(module);
            }
            mySectionsMap = null;
          }
          case "breakpoint-modified" -> {
            try {
              AddBreakpointResult breakpointRes = readBreakpoint(resultTuple);
              LLBreakpoint breakpoint = breakpointRes.getBreakpoint();
              handleBreakpointUpdated(breakpoint);
              handleBreakpointLocationsReplaced(breakpoint.getId(), breakpointRes.getBreakpointLocations());
            } catch (DebuggerCommandException e) {
              throw new ExecutionException(e);
            }
          }
          case "thread-group-exited" -> {
            // A missing exit code is reported as UNKNOWN.
            Integer code = resultTuple.getInteger("exit-code", null);
            handleTargetTerminated(code != null ? new ExitStatus(code) : ExitStatus.UNKNOWN);
          }
          case "thread-group-started" -> myTargetPID = resultTuple.getRequiredInt("pid");
          case "thread-selected" -> doReadSelectedFrameChangedAsync(resultTuple).thenAccept(pair -> {
            if (pair != null) {
              handleSelectedFrameChanged(pair.first, pair.second);
            }
          });
          case "thread-exited" -> {
            TargetState state = getState();
            // Only before FINISHING, and only when the exited id matches the live exclusive
            // thread. That thread is then marked Exited and the user is notified.
            if (state.ordinal() < TargetState.FINISHING.ordinal()
              && myExclusiveThread.get() instanceof GDBExclusiveThread.Exclusive.Alive current) {
              Integer exitedThreadId = resultTuple.getInteger("id", null);
              if (exitedThreadId != null && current.getExclusiveThreadId() == exitedThreadId) {
                myHandler.handleNotification(GDBBundle.message("notification.exclusive.thread.exited"), NotificationType.INFO);
                updateExclusiveThread(current, it -> {
                  return new GDBExclusiveThread.Exclusive.Exited(current.getExclusiveThreadId());
                });
              }
            }
          }
          case "cmd-param-changed" -> {
            // Remove cached value for architecture to make sure that updated value will be asked from debugger
            if ("architecture".equals(resultTuple.getString("param"))) {
              // The next request must ask the debugger for the architecture again.
              myCachedArchInfo.set(null);
            }
          }
        }
      }
    }
  }

  private void doProcessAsyncStopPlace(@NotNull StopPlace stopPlace, @NotNull GDBTuple resultTuple, @NotNull Communication commited) throws ExecutionException {
    initSupportsFreezeOtherThreads(stopPlace);
    // Cases that do not return fall through to handleInterrupted. That covers stepping finishes
    // the thread plan accepts, watchpoint stops without a watchpoint tuple, location-reached and
    // unknown reasons.
    switch (resultTuple.getString("reason", "")) {
      case "signal-received" -> {
        // Counted before the termination check, so termination signals are counted too.
        commited.receivedSignalCount++;
        String signalName = resultTuple.getString("signal-name", "UNKNOWN");
        if (isTargetTerminationSignal(signalName)) {
          // The "SIG" prefix is stripped before the lookup. An unknown name gives -1, which is
          // reported as UNKNOWN.
          final int signal = UnixProcessManager.getPortableSignalNumber(StringUtil.trimStart(signalName, "SIG"));
          handleTargetTerminated(signal == -1 ? ExitStatus.UNKNOWN : ExitStatus.fromSignal(signal));
        }
        else {
          final String meaning = resultTuple.getString("signal-meaning", "");
          handleSignal(stopPlace, signalName, meaning);
          tryToFlushOnWindows();
        }
        return;
      }
      case "breakpoint-hit" -> {
        processBreakpointHit(stopPlace, resultTuple, commited);
        tryToFlushOnWindows();
        return;
      }
      case "function-finished", "end-stepping-range" -> {
        boolean shouldHandle = commited.myThreadPlan.onSteppingFinished(stopPlace);
        if (!shouldHandle) return;
      }
      case "watchpoint-trigger", "read-watchpoint-trigger", "access-watchpoint-trigger" -> {
        GDBTuple wpt = null;
        // The first key present wins, in this order.
        for (String key : new String[]{"wpt", "hw-rwpt", "hw-awpt"}) {
          wpt = resultTuple.getTuple(key);
          if (wpt != null) break;
        }
        if (wpt != null) {
          int number = wpt.getRequiredInt("number");
          handleWatchpoint(stopPlace, number);
          tryToFlushOnWindows();
          return;
        }
      }
      case "watchpoint-scope" -> {
        int wpnum = resultTuple.getRequiredInt("wpnum");
        handleWatchpointScope(wpnum);
        tryToFlushOnWindows();
        return;
      }
      case "location-reached" -> {
      }
    }
    handleInterrupted(stopPlace);
    tryToFlushOnWindows();
  }

  protected void tryToFlushOnWindows() throws ExecutionException {
    if (myWindowsIoRedirectionEnabled &&
        Registry.is("cidr.debugger.gdb.workaround.windows.flushStreamsOnSuspend", true) &&
        getState() == TargetState.SUSPENDED) {
      // Casts fflush and calls it with a null stream, which in C flushes all output streams, so
      // target output buffered in the inferior reaches the console while it is suspended.
      String fflushCall = "((int(*)(void*))fflush)(0)";
      String command = format("0-data-evaluate-expression %s", fflushCall);
      new Communication(command).doInitiate();
    }
  }

  private void processBreakpointHit(@NotNull StopPlace stopPlace, @NotNull GDBTuple resultTuple, @NotNull Communication commited) throws ExecutionException {
    int num = resultTuple.getRequiredInt("bkptno");
    boolean shouldHandle = commited.myThreadPlan.onBreakpointHit(stopPlace, num);
    if (shouldHandle) {
      handleBreakpoint(stopPlace, num);
    }
  }

  /**
   * Null after any library load or unload.
   */
  private @Nullable Map<String, List<LLSection>> mySectionsMap;

  private boolean myIsInterruptedStop;
  private final Semaphore myStopSemaphore = new Semaphore();

  private volatile @Nullable Integer myTargetPID = null;

  private void cleanupOnTermination() {
    OutputStream processInput = myProcessInput;
    if (processInput != null) {
      try {
        processInput.close();
      }
      catch (IOException e) {
        CidrDebuggerLog.LOG.warn(e);
      }
    }
    myProcessInput = null;

    myResultQueue.offer(new ErrorResponse(ExecutionFinishedException::new));
    myCommandSemaphore.up();
    myStopSemaphore.up();
    myPendingForAttachNotification.up();

    myCommandExecutor.shutdown();
  }

  protected <T> T executeCommandNoUserException(final Command<T> c) throws ExecutionException {
    final long timeout = c.getTimeout();
    try {
      final Future<T> future = doExecuteCommand(c, false);
      // A negative timeout waits without limit. On timeout the future is not cancelled.
      return timeout < 0 ? ExecutionResult.get(future) : ExecutionResult.get(future, timeout, TimeUnit.MILLISECONDS);
    }
    catch (ExecutionException e) {
      // Every failure in doExecuteCommand is wrapped in a CompletionException. This unwraps it and
      // rethrows the command's own ExecutionException when there is one, otherwise the original
      // exception.
      CompletionException ce = (CompletionException)ExceptionUtil.findCause(e, CompletionException.class);
      ExecutionException cause = (ExecutionException)ExceptionUtil.findCause((ce != null ? ce : e).getCause(), ExecutionException.class);
      throw cause != null ? cause : e;
    }
    catch (RejectedExecutionException e) {
      throw new ExecutionFinishedException(e);
    }
    catch (TimeoutException e) {
      CidrDebuggerLog.LOG.warn("Command timed out (" + timeout + "): " + myLastCommand);
      if (c instanceof EvaluationCommand) {
        throw new DebuggerEvaluationTimedOutException(((EvaluationCommand<?>)c).getExpression());
      }
      throw new DebuggerCommandTimedOutException(CidrDebuggerBundle.message("debug.command.error.timedOut"));
    }
  }

  protected <T> T executeCommand(final Command<T> c) throws ExecutionException, DebuggerCommandException {
    try {
      return executeCommandNoUserException(c);
    }
    catch (ExecutionException e) {
      DebuggerCommandException cause = (DebuggerCommandException)ExceptionUtil.findCause(e, DebuggerCommandException.class);
      if (cause != null) {
        // Rewrapped so callers get a DebuggerCommandException with the original as its cause.
        throw new DebuggerCommandException(cause.getMessage(), cause);
      }
      throw e;
    }
  }

  private <T> CompletableFuture<T> executeAsyncCommand(final Command<T> c) {
    return doExecuteCommand(c, true);
  }

  /**
   * Runs on myCommandExecutor. A SuspendedCommand is refused while the target is RUNNING. Console
   * and destroy commands skip the prompt-mode check.
   */
  private <T> CompletableFuture<T> doExecuteCommand(final Command<T> c, boolean async) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        try (var ignored = new CidrEventSpan("debug", "doExecuteCommand", c.getClass().getName())) {
          if (c instanceof SuspendedCommand<?> && getState() == TargetState.RUNNING) {
            throw new DebuggerIllegalStateException(CidrDebuggerBundle.message("debug.command.error.notSuspended"));
          }
          myIsConsoleCommand = c instanceof ConsoleCommand;
          // Check if we're already in prompt mode.
          if (!myIsConsoleCommand && !(c instanceof DestroyCommand) && checkIsInPromptModeWhenSettled(500)) {
            throw new DebuggerIllegalStateException(CidrDebuggerBundle.message("debug.command.error.inPrompt"));
          }
          return c.call();
        }
      }
      catch (Throwable e) {
        // In async mode nobody waits on the future, so the error is also queued to wake whoever
        // reads the result queue.
        if (async) {
          myResultQueue.offer(new ErrorResponse(e));
        }
        throw new CompletionException(e);
      }
    }, myCommandExecutor);
  }

  @NotNull
  public static Pair<String, String> getDescriptionFromValue(@NotNull String value) {
    String description = null;
    var matcher = VALUE_DESCRIPTION_PATTERN.matcher(value);
    if (matcher.matches()) {
      value = matcher.group(1);
      description = matcher.group(2);
    }
    // Without a string part, e.g. "0x4005d4 <main>" or a non-address value, the description equals
    // the value.
    if (description == null) {
      description = value;
    }
    return Pair.create(value, description);
  }

  private @NotNull Collection<String> doListFrameVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    Response response = sendRequestAndWaitForDone("-stack-list-variables %s --no-values", onThreadAndFrame(threadId, frameIndex));
    GDBTuple variables = response.getResultList().getRequiredTuple("variables");
    // Names only, in order with duplicates removed. Entries without a name all collapse into one
    // "".
    return variables.stream().map(var -> ((GDBTuple)var).getString("name", "")).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private @NotNull Pair<Boolean, String> doGetExpressionType(@NotNull String expr, long threadId, int frameIndex) throws ExecutionException {
    // Blank input is answered without querying the debugger.
    if (StringUtil.isEmptyOrSpaces(expr)) {
      return new Pair<>(false, "<unknown>");
    }
    String command = createConsoleCommand(format("whatis/rmt %s", escapeVariadicArgIfNeeded(expr)), threadId, frameIndex);
    try {
      final String output = sendSilentRequestAndWaitForDone("%s", command).getOutput();
      Matcher m = WHATIS_TYPE_OUTPUT.matcher(output);
      if (m.matches()) {
        String substring = m.group(1) != null ? m.group(1) : m.group(2);
        // Multi-line type text is joined into one line.
        return new Pair<>(true, StringUtil.convertLineSeparators(substring, " ").trim());
      }
      else {
        return new Pair<>(false, "<unknown>");
      }
    }
    catch (GDBCommandException e) {
      final String error = e.getMessage();
      // Only this exact message maps to "<optimized out>". Other errors are returned with an
      // "error: " prefix.
      if ("value has been optimized out".equals(error)) {
        return new Pair<>(false, "<optimized out>");
      }
      return new Pair<>(false, "error: " + error);
    }
  }

  // Quotes expressions containing '#', unless they already contain a single quote
  private static @NotNull String escapeVariadicArgIfNeeded(@NotNull String expr) {
    // For example args#1 becomes 'args#1', while a'#b is left as it is.
    if (StringUtil.containsChar(expr, '#')
        && !StringUtil.containsChar(expr, '\'')) {
      return "'" + expr + "'";
    }
    return expr;
  }

  /**
   * Starts as None. Thread-exit events move a matching Alive thread to Exited.
   */
  private final AtomicReference<@NotNull GDBExclusiveThread> myExclusiveThread = new AtomicReference<>(GDBExclusiveThread.None.INSTANCE);

  private final Semaphore myCommandSemaphore = new Semaphore();
  private final Semaphore myPendingForAttachNotification = new Semaphore();
  @Nullable
  private volatile OutputStream myProcessInput;

  @NotNull
  private final ModuleMap myModuleMap = new ModuleMap();
  @Nullable
  private volatile StopPlace myStopPlace = null;
  @NotNull
  private volatile Communication myCommunication = new Communication("");
}
