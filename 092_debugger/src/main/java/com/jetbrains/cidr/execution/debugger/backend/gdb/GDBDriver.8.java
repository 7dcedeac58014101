package com.jetbrains.cidr.execution.debugger.backend.gdb;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.util.events.CidrEventSpan;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GDBDriver extends DebuggerDriver {
  private static final Pattern PROMPT = Pattern.compile("[ ]*>");
  @NotNull private final BaseProcessHandler myProcessHandler;
  private boolean myIsConsoleCommand;

  protected interface VoidCommand extends Command<Void> {
    void run() throws ExecutionException, DebuggerCommandException;

    @Override
    @Nullable
    default Void call() throws ExecutionException, DebuggerCommandException {
      run();
      return null;
    }
  }

  /**
   * Holds the distinct prompt levels in strictly increasing order, and the prompt level reported
   * is the stack size, not the top value. For example, [1, 3, 5] set to 3 becomes [1, 3] (level
   * 2), and then set to 4 becomes [1, 3, 4] (level 3).
   */
  private final Deque<Integer> myPromptLevelStack = new ArrayDeque<>();
  private void setPromptMode(int promptLevel) {
    synchronized (myPromptLevelStack) {
      Deque<Integer> stack = myPromptLevelStack;
      if (promptLevel > 0) {
        while (!stack.isEmpty() && stack.getLast() > promptLevel) stack.removeLast();
        if (stack.isEmpty() || stack.getLast() < promptLevel) stack.addLast(promptLevel);
      }
      else {
        // A level of zero or less leaves prompt mode entirely.
        stack.clear();
      }
    }
    // Called outside the lock, so listeners never run while holding myPromptLevelStack.
    handlePrompt(promptLevel);
  }

  private abstract static class ConsoleCommand<T> extends EvaluationCommand<T> {
    ConsoleCommand(@NotNull String expression) { super(expression); }
  }

  private final Semaphore myCommandSemaphore = new Semaphore();
  private final BlockingQueue<Response> myResultQueue = new LinkedBlockingQueue<>();
  private final Semaphore myStopSemaphore = new Semaphore();

  @Nullable private volatile DebuggerDriver.StopPlace myStopPlace = null;

  private int getPromptLevel() {
    synchronized (myPromptLevelStack) {
      return myPromptLevelStack.size();
    }
  }

  /**
   * A process that is still terminating already counts as terminated.
   */
  private boolean isTerminated() {
    return myProcessHandler.isProcessTerminating() || myProcessHandler.isProcessTerminated();
  }

  @NotNull
  @Override
  public String executeInterpreterCommand(@NotNull String command) throws ExecutionException, DebuggerCommandException {
    // -1 for both thread and frame means use the current stop place.
    return executeInterpreterCommand(-1L, -1, command);
  }

  @NotNull
  @Override
  public String executeInterpreterCommand(long threadId, int frameIndex, @NotNull String command)
    throws ExecutionException, DebuggerCommandException {
    return executeCommand(new ConsoleCommand<String>(command) {
      @Override
      public String call() throws ExecutionException {
        String[] command_ = new String[1];
        // In prompt mode the text is raw input to the pending gdb prompt, so it is sent unwrapped
        // and without thread or frame options.
        if (checkIsInPromptModeWhenSettled(300)) {
          command_[0] = command;
        } else {
          long threadId_ = threadId;
          int frameIndex_ = frameIndex;
          StopPlace stopPlace = GDBDriver.this.myStopPlace;

          // A negative thread id means the caller gave no thread, so the last stop place supplies
          // both thread and frame.
          if (threadId_ < 0 && stopPlace != null) {
            threadId_ = stopPlace.thread.getId();
            frameIndex_ = stopPlace.frame.getIndex();
          }
          final String trimmed = command.trim();
          // Plain "run" is refused with a message and yields empty output instead of being sent.
          if ("run".equals(trimmed)) {
            handleDebuggerOutput( GDBBundle.message("command.0.is.not.supported", trimmed) + "\n", ProcessOutputTypes.STDOUT);
            return "";
          }
          command_[0] = createConsoleCommand(trimmed, threadId_, frameIndex_);
        }
        return sendRequest("%s", command_[0]).waitAndPokeForPrompt((int)getTimeout()).getOutput();
      }
    });
  }

  @NotNull
  @Override
  public ResultList<String> completeConsoleCommand(@NotNull String command, int pos) throws ExecutionException {
    // pos must lie within 0..command.length(), or substring throws. Leading blanks are dropped,
    // and a "!" prefix gets no completions.
    final String commandPrefix = StringUtil.trimLeading(command.substring(0, pos));
    if (commandPrefix.startsWith("!")) return ResultList.empty();
    try {
      return executeCommand(() -> doCompleteConsoleCommand(commandPrefix));
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug(e);
      return ResultList.empty();
    }
  }

  @NotNull
  private ResultList<String> doCompleteConsoleCommand(@NotNull String commandPrefix) throws ExecutionException, GDBCommandException {
    if (checkIsInPromptModeWhenSettled(300)) {
      return ResultList.empty();
    }
    Response response = sendSilentRequestAndWaitForDone("complete %s", commandPrefix);
    final String[] outputLines = StringUtil.splitByLines(response.getOutput(), true);
    boolean hasMore = false;
    // The truncation notice is blanked so isCompletionLine filters it out, and it is reported as
    // hasMore instead.
    if (outputLines.length > 0 && outputLines[outputLines.length - 1].endsWith("*** List may be truncated, max-completions reached. ***")) {
      outputLines[outputLines.length - 1] = "";
      hasMore = true;
    }
    List<String> fullCompletions = ContainerUtil.filter(outputLines, GDBDriver::isCompletionLine);
    if (fullCompletions.isEmpty()) return ResultList.empty();
    // gdb echoes whole command lines, so everything up to the last space is cut off. For example,
    // prefix "info br" gives trimPrefix "info ", and "info breakpoints" becomes "breakpoints".
    final int i = commandPrefix.lastIndexOf(' ');
    final String trimPrefix = i == -1 ? "" : commandPrefix.substring(0, i + 1);
    List<String> completions = ContainerUtil.map(fullCompletions, s -> completionLine(trimPrefix, s));
    return DebuggerDriver.ResultList.create(completions, hasMore);
  }

  @Override
  public void handleSignal(@NotNull String signalName, boolean stop, boolean pass, boolean notify)
    throws ExecutionException, DebuggerCommandException {
    executeCommand((VoidCommand)() -> {
      final List<String> options = new ArrayList<>(3);
      options.add(handleSignalOption(stop, "stop"));
      options.add(handleSignalOption(pass, "pass"));
      options.add(handleSignalOption(notify, "print"));
      final String command = format("handle %s %s", signalName, StringUtil.join(options, " "));
      sendRequestAndWaitForDone("%s", createConsoleCommand(command));
    });
  }

  @Override
  public void cancelSymbolsDownload(@NotNull String details) throws ExecutionException, DebuggerCommandException {
  }

  /**
   * Example: on=false with "stop" gives "nostop".
   */
  private static String handleSignalOption(boolean on, String option) {
    String prefix = "";
    if (!on) {
      prefix = "no";
    }
    return prefix + option;
  }

  @NotNull
  public static String createConsoleCommand(@NotNull String request) {
    return createConsoleCommand(request, -1L, -1);
  }

  @NotNull
  protected static String createConsoleCommand(@NotNull String request, @Nullable StopPlace stopPlace) {
    return createConsoleCommand(request, onThreadAndFrame(stopPlace));
  }

  @NotNull
  protected static String createConsoleCommand(@NotNull String request, long threadId, int frameIndex) {
    return createConsoleCommand(request, onThreadAndFrame(threadId, frameIndex));
  }

  @NotNull
  protected static String createConsoleCommand(@NotNull String request, @NotNull String onThreadAndFrame) {
    return format("-interpreter-exec %s console %s", onThreadAndFrame, stringify(request));
  }

  @NotNull
  protected static String createMI2Command(@NotNull String request, long threadId, int frameIndex) {
    // Token 0 makes the result record start with "0^", which doProcessResponse ignores.
    return format("%d-interpreter-exec %s %s %s", 0, onThreadAndFrame(threadId, frameIndex), "mi2", stringify(request));
  }

  @NotNull
  private String onStoppedThreadAndFrame() {
    return onThreadAndFrame(myStopPlace);
  }

  private static String onThreadAndFrame(@Nullable StopPlace stopPlace) {
    long threadId = stopPlace != null ? stopPlace.thread.getId() : -1;
    int frameIndex = stopPlace != null ? stopPlace.frame.getIndex() : -1;
    return onThreadAndFrame(threadId, frameIndex);
  }

  @Contract(pure = true)
  @NotNull
  private static String onThread(long threadId) {
    // A negative id yields no option, so gdb uses its current thread.
    return threadId >= 0 ? format("--thread %d", threadId) : "";
  }

  private static String onThreadAndFrame(long threadId, int frameIndex) {
    // frameIndex is used only when threadId is non-negative.
    return threadId >= 0 ? format("--thread %d --frame %d", threadId, frameIndex) : "";
  }

  private static String atSourceLine(@NotNull String source, int line) {
    return stringify(format("%s:%d", source, line + 1));
  }

  private static String atAddress(@NotNull Address address) {
    return format("*%s", address);
  }

  private static String atFunction(@NotNull String func) {
    return format("--function %s", stringify(func));
  }

  private static String withCondition(@Nullable String condition) {
    return condition != null ? format("-c %s", stringify(condition)) : "";
  }

  private static String withInstructionMode(boolean instructionMode) {
    return instructionMode ? "-instruction" : "";
  }

  @Contract(pure = true)
  @NotNull protected Request buildRequest(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args) {
    return new Request(format(command, args));
  }

  @NotNull
  protected Communication sendRequest(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args) throws ExecutionException {
    return buildRequest(command, args).send();
  }

  @NotNull
  protected Response sendRequestAndWaitForDone(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException, GDBCommandException {
    return sendRequest(command, args).waitFor(GDBResponse.ResultRecord.Type.done);
  }

  @NotNull
  protected Response sendRequestAndWaitForRunning(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException, GDBCommandException {
    return sendRequest(command, args).waitFor(
      GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
  }

  @NotNull
  private Communication sendSilentRequest(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException {
    return buildRequest(command, args).suppressAll().send();
  }

  @NotNull
  protected Response sendSilentRequestAndWaitForDone(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException, GDBCommandException {
    return sendSilentRequest(command, args).waitFor(GDBResponse.ResultRecord.Type.done);
  }

  protected void sendRequestOrSpecialCommunication(@NotNull String commandDisplayString,
                                                   boolean tearDownRequest,
                                                   @NotNull ThrowableRunnable<? extends ExecutionException> r)
    throws ExecutionException {
    // Order matters. Wait until the previous command is finished, then reject if terminated or if
    // errors are queued, and only then take the semaphore. It is released again by a "(gdb)"
    // record or by a prompt line.
    waitForSemaphore(myCommandSemaphore);
    throwIfTerminatedOrHasPendingErrors(tearDownRequest);
    myCommandSemaphore.down();
    myLastCommand = commandDisplayString;
    r.run();
  }

  private void throwIfTerminatedOrHasPendingErrors(boolean tearDownRequest) throws ExecutionException {
    // Precedence reads as (!tearDownRequest && terminating) || terminated. Teardown requests may
    // still go out while terminating, but never once the process has terminated.
    if (!tearDownRequest && myProcessHandler.isProcessTerminating() || myProcessHandler.isProcessTerminated()) {
      throw new ExecutionFinishedException();
    }
    checkErrors();
  }

  @Override
  public void checkErrors() throws ExecutionException {
    // Drains queued responses. Errors caused by ExecutionFinishedException are dropped, and the
    // first other error is thrown, leaving later responses queued.
    while (!myResultQueue.isEmpty()) {
      Response response = myResultQueue.remove();
      try {
        response.checkError();
      }
      catch (ExecutionException e) {
        if (ExceptionUtil.causedBy(e, ExecutionFinishedException.class)) {
          continue;
        }
        else {
          throw e;
        }
      }
    }
  }

  @Nullable private volatile String myLastCommand = null;
  @NotNull private volatile Communication myCommunication = new Communication("");

  @Override
  protected void handleDebuggerOutput(@Nls @NotNull String text, @NotNull Key type) {
    // Output, running and target-finished events are filtered by the flags of the communication
    // currently in flight.
    if (!myCommunication.suppressOutputEvent) {
      super.handleDebuggerOutput(text, type);
    }
  }

  @Override
  protected void handleRunning() {
    if (!myCommunication.suppressRunningEvent) {
      super.handleRunning();
    }
  }

  @Override
  protected void handleTargetTerminated(@NotNull ExitStatus exitStatus) {
    if (myCommunication.suppressTargetFinishedEvent) {
      return;
    }
    // Wakes anything waiting on myStopSemaphore, unless the current communication suppresses
    // target-finished events.
    myStopSemaphore.up();
    super.handleTargetTerminated(exitStatus);
  }

  /**
   * Keeps waiting only while each poll returns another Response.NULL prompt marker. A timeout
   * (poll gives null), a real response or an interrupt ends the wait. Polling removes whatever
   * response it takes from the queue.
   */
  protected boolean checkIsInPromptModeWhenSettled(int promptSettleMs) {
    while (isInPromptMode()) {
      try {
        Response response = myResultQueue.poll(promptSettleMs, TimeUnit.MILLISECONDS);
        if (response != Response.NULL) break;
      }
      catch (InterruptedException ignored) {
        break;
      }
    }
    return isInPromptMode();
  }

  private static ExecutionException unexpectedResponse(Object response) {
    return new ExecutionException(GDBBundle.message("error.unexpected.response", response));
  }

  private static void waitForSemaphore(@NotNull Semaphore s) throws ExecutionException {
    try {
      s.waitForUnsafe();
    }
    catch (InterruptedException e) {
      throw new ExecutionException(GDBBundle.message("error.execution.interrupted"), e);
    }
  }

  private static boolean waitForSemaphore(@NotNull Semaphore s, long msTimeout) throws ExecutionException {
    try {
      return s.waitForUnsafe(msTimeout);
    }
    catch (InterruptedException e) {
      throw new ExecutionException(GDBBundle.message("error.execution.interrupted"), e);
    }
  }

  private static boolean messageContains(@NotNull Exception e, @NotNull String string) {
    final String message = e.getMessage();
    return message != null && message.contains(string);
  }

  /**
   * A line of only spaces and '>' means gdb is waiting for more console input. Its length becomes
   * the level, so "  >" gives 3. Response.NULL wakes any poll in checkIsInPromptModeWhenSettled,
   * and releasing the semaphore lets the next input be sent without a "(gdb)" record.
   */
  private boolean enterPromptMode(String line) {
    if (!PROMPT.matcher(line).matches()) return false;
    CidrDebuggerLog.LOG.assertTrue(myIsConsoleCommand, "Prompt mode is only expected as a result of a console command");
    setPromptMode(line.length());
    myResultQueue.offer(Response.NULL);
    myCommandSemaphore.up();
    return true;
  }

  private void processResponse(@NotNull String record) {
    try (CidrEventSpan ignored = new CidrEventSpan("debug", "processResponse", record)) {
      try {
        doProcessResponse(record);
      }
      catch (Throwable throwable) {
        // Any failure handling a record is queued as an ErrorResponse, so it surfaces at the next
        // checkErrors instead of propagating from here.
        myResultQueue.offer(new ErrorResponse(GDBBundle.message("error.cannot.process.mi.record", myCommunication.command, record), throwable));
      }
    }
  }

  private void doProcessResponse(@NotNull String record) throws GDBResponse.ResponseParseException, ExecutionException {
    if (CidrDebuggerLog.LOG.isDebugEnabled()) {
      CidrDebuggerLog.LOG.debug("<" + record);
    }
    // "(gdb)" ends the output of a command and frees the command slot for the next request.
    if ("(gdb)".equals(record)) {
      CidrDebuggerLog.LOG.assertTrue(!isInPromptMode(), "Prompt mode should have been reset on ^result record");
      myCommandSemaphore.up();
    }
    else if (record.startsWith("0^")) {
      // results of commands sent with token 0 are ignored
    }
    else {
      GDBResponse response = GDBResponse.parse(record);
      if (response instanceof GDBResponse.StreamRecord) {
        doProcessStreamRecord((GDBResponse.StreamRecord)response);
      }
      else if (response instanceof GDBResponse.ResultRecord) {
        doProcessResultRecord((GDBResponse.ResultRecord)response);
      }
      else if (response instanceof GDBResponse.AsyncRecord) {
        doProcessAsyncRecord((GDBResponse.AsyncRecord)response);
      }
      else {
        throw unexpectedResponse(record);
      }
    }
  }

  private static String completionLine(String trimPrefix, String line) {
    String result = line;
    // Cuts by length only, without checking that the line starts with trimPrefix. Lines no longer
    // than the prefix are kept whole.
    if (trimPrefix.length() < result.length()) {
      result = result.substring(trimPrefix.length());
    }
    return result;
  }

  private static boolean isCompletionLine(String s) {
    // Drops blank lines and gdb's complaint about an empty command.
    return !s.isEmpty() && !"Undefined command: \"\".  Try \"help\".".equals(s);
  }
}
