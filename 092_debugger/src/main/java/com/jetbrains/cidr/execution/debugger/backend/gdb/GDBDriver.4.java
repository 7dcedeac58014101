package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.util.events.CidrEventSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class GDBDriver extends DebuggerDriver {
  @NlsSafe
  @NotNull
  private final String myInterruptSignalName;
  @Nullable
  private String myWinBreakPath;
  @NotNull
  private final BaseProcessHandler myProcessHandler;
  private volatile boolean myMIAsyncMode = false;
  private final AtomicReference<@NotNull GDBExclusiveThread> myExclusiveThread = new AtomicReference<>(GDBExclusiveThread.None.INSTANCE);
  private final Semaphore myStopSemaphore = new Semaphore();
  private boolean myIsInterruptedStop;
  @Nullable
  private volatile Integer myTargetPID = null;
  @Nullable
  private volatile StopPlace myStopPlace = null;

  /**
   * Adapts a command without a result to Command by running it and returning null.
   */
  protected interface VoidCommand extends Command<Void> {
    @Override
    @Nullable
    default Void call() throws ExecutionException, DebuggerCommandException {
      run();
      return null;
    }

    void run() throws ExecutionException, DebuggerCommandException;
  }

  public interface SuspendedCommand<T> extends Command<T> {}

  protected void doSelectWinbreakBinary(@NotNull String targetFileType) throws ExecutionException {
    // Winbreak is needed only for signal-based interrupts on Windows; in MI async mode or on other
    // hosts the path stays null and is never used.
    if (isWindows() && !myMIAsyncMode) {
      final String winBreakName;
      // The word-bounded i?86 form, e.g. "i386" or "i686", selects the 32-bit helper; only an
      // "86_64" or "86-64" marker selects the 64-bit one, and any other type is rejected.
      if (targetFileType.matches(".*\\bi\\d86\\b.*")) {
        winBreakName = "winbreak32.exe";
      }
      else {
        if (!targetFileType.contains("86_64") && !targetFileType.contains("86-64")) {
          throw new ExecutionException(GDBBundle.message("error.cannot.determine.architecture.target", targetFileType));
        }
        winBreakName = "winbreak64.exe";
      }
      CidrDebuggerLog.LOG.debug("Winbreak selected: " + winBreakName + " for: " + targetFileType);
      final File winBreakFile = CidrDebuggerPathManager.getWinbreakFile(winBreakName);
      if (!winBreakFile.exists()) {
        throw new ExecutionException(GDBBundle.message("error.cannot.find.winbreak.executable", winBreakFile.getPath()));
      }
      myWinBreakPath = winBreakFile.getPath();
    }
  }

  private void attachTo(final int pid) throws ExecutionException {
    executeCommandNoUserException(new AttachConnectCommand() {
      @Override
      protected int attach() throws ExecutionException, DebuggerCommandException {
        // On Windows the running event for the attach is suppressed.
        buildRequest("-target-attach %d", pid)
          .suppressRunningEvent(isWindows())
          .send()
          .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
        return pid;
      }

      @Override
      protected void whenAttached() {
        handleAttached(pid);
      }
    });
  }

  private void detach(boolean isRemoteTarget) throws ExecutionException {
    executeCommandNoUserException((VoidCommand)() -> {
      doInterruptAndWait();

      final GDBDriver.Response response = buildRequest("-target-detach")
        .suppressTargetFinishedEvent()
        .send()
        .waitFor();
      final String message = response.getGDBErrorMessage();

      // The detach itself may report an error; only unknown messages abort, so the detached or
      // disconnected state is still recorded for known benign outcomes.
      if (message != null) {
        if(message.equals("Remote connection closed")
            || message.matches("Remote communication error\\. *Target disconnected\\..*")
            || message.equals("Remote doesn't know how to detach")
            || message.equals("Can't detach process.")) {
          warnUser(message);
        } else if (message.equals("The program is not being run.")) {
          // it should be ok
        } else {
          throw new GDBCommandException(response, message);
        }
      }

      if (isRemoteTarget) {
        handleDisconnected();
      } else {
        handleDetached();
      }
    });
  }

  private void connectTo(@NotNull final String connectionString, @NotNull final List<String> additionalCommands) throws ExecutionException {
    executeCommandNoUserException(new AttachConnectCommand() {
      @Override
      protected int attach() throws ExecutionException, DebuggerCommandException {
        sendRequest("-target-select remote %s", connectionString)
          .waitFor(GDBResponse.ResultRecord.Type.connected);

        for (String command : additionalCommands) {
          // Each command is passed as an argument rather than as the format string, so a '%' in it
          // is sent verbatim; every command must complete with done.
          sendRequest("%s", command)
            .waitFor(GDBResponse.ResultRecord.Type.done);
        }
        // A remote connection has no local process ID, so -1 is returned in its place.
        return -1;
      }

      @Override
      protected void whenAttached() {
        handleConnected(connectionString);
      }
    });
  }

  @Override
  public boolean interrupt() throws ExecutionException {
    return executeCommandNoUserException(() -> doInterrupt(false));
  }

  private boolean doInterrupt(boolean tearDownRequest) throws ExecutionException {
    throwIfTerminatedOrHasPendingErrors(tearDownRequest);

    final Integer pid = myTargetPID;
    final TargetStateTransition transition = getStateTransition();

    // && binds tighter than ||, so this is RUNNING, or FINISHING entered straight from RUNNING;
    // any other state needs no interrupt.
    final boolean needInterrupt =
        transition.getCurrentState() == TargetState.RUNNING ||
        transition.getCurrentState() == TargetState.FINISHING &&
        transition.getPreviousState() == TargetState.RUNNING;

    // Without a known target PID nothing can be signalled, so this reports false rather than
    // failing.
    if (pid != null && needInterrupt) {
      if (myMIAsyncMode) {
        return doInterruptAsync(tearDownRequest);
      }

      doInterruptWithSignal(pid, tearDownRequest);

      return true;
    }

    return false;
  }

  protected boolean doInterruptAsync(boolean tearDownRequest) throws ExecutionException {
    try {
      buildRequest("-exec-interrupt")
        .tearDownRequest(tearDownRequest)
        .send()
        .waitFor(GDBResponse.ResultRecord.Type.done);
      return true;
    } catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.warn(e);
      return false;
    }
  }

  protected void doInterruptWithSignal(final int pid, boolean tearDownRequest) throws ExecutionException {
    sendRequestOrSpecialCommunication("interrupt", tearDownRequest, () -> {
      if (CidrDebuggerLog.LOG.isDebugEnabled()) {
        CidrDebuggerLog.LOG.debug(">interrupt");
      }
      if (isWindows()) {
        doInterruptWinBreak(pid);
      } else {
        doInterruptUnixSignal(pid);
      }
    });
  }

  private void doInterruptWinBreak(int pid) throws ExecutionException {
    CidrDebuggerLog.LOG.debug(">Sending interrupt signal using 'winbreak'");
    // Set only by doSelectWinbreakBinary, so interrupting on Windows before a binary was selected
    // is an error.
    if (myWinBreakPath == null) {
      throw new ExecutionException(GDBBundle.message("error.winbreak.was.not.selected"));
    }
    final ProcessOutput output = ExecUtil.execAndGetOutput(new GeneralCommandLine(myWinBreakPath, Integer.toString(pid)));
    final String stderr = output.getStderr();
    CidrDebuggerLog.LOG.debug(stderr);

    final int exitCode = output.getExitCode();
    if (exitCode != 0) {
      CidrDebuggerLog.LOG.debug("winbreak failed with exit code " + exitCode);
      throw new ExecutionException(extractErrorLinesFromOutput(stderr));
    }
  }

  @NlsSafe
  @NotNull
  private static String extractErrorLinesFromOutput(@Nls @NotNull String stderr) {
    try (final Scanner scanner = new Scanner(stderr)) {
      final StringBuilder errorMessage = new StringBuilder();
      while (scanner.hasNext()) {
        // findInLine searches only the current line, and nextLine below moves on whether or not it
        // matched.
        if (scanner.findInLine("ERROR: (.*)") != null) {
          final MatchResult result = scanner.match();
          if (errorMessage.length() > 0) {
            errorMessage.append('\n');
          }
          errorMessage.append(result.group(1));
        }
        scanner.nextLine();
      }
      return errorMessage.toString();
    }
  }

  private void doInterruptUnixSignal(int pid) throws ExecutionException {
    // The interrupt signal name is held without its "SIG" prefix (e.g. "INT"); the prefix is added
    // only for display.
    @NlsSafe String SIG = "SIG";
    String signalDisplayName = SIG + myInterruptSignalName;
    String signalCommand = "Sending " + signalDisplayName + " to " + pid;
    CidrDebuggerLog.LOG.debug(">" + signalCommand);
    final int err = getHostMachine().sendSignal(pid, myInterruptSignalName, myProcessHandler.getProcess());
    // A return of -1 means the signal could not be delivered.
    if (err == -1) {
      throw new ExecutionException(GDBBundle.message("error.cannot.send.signal.to.pid", signalDisplayName, pid));
    }
  }

  private boolean doInterruptAndWait() throws ExecutionException {
    return doInterruptAndWait(false);
  }

  /**
   * The semaphore is lowered before the interrupt is sent, so the waits below block until it is
   * raised again; the finally block raises it on every path, including the early false return when
   * no interrupt was needed.
   */
  private boolean doInterruptAndWait(boolean tearDownRequest) throws ExecutionException {
    myStopSemaphore.down();
    try {
      if (!doInterrupt(tearDownRequest)) {
        return false;
      }
      // During tear-down the first wait is capped at 1500 ms, so a target that never stops fails
      // with an error instead of hanging the exit.
      if (tearDownRequest) {
        if (!waitForSemaphore(myStopSemaphore, 1500)) {
          throw new ExecutionException(GDBBundle.message("error.cannot.interrupt.gdb.to.request.exit"));
        }
      }
      waitForSemaphore(myStopSemaphore);
      // Only meaningful after the waits, since it reports whether the stop that released the
      // semaphore came from the interrupt.
      return myIsInterruptedStop;
    } finally {
      myStopSemaphore.up();
    }
  }

  @TestOnly
  public String @NotNull [] listVarObjects() throws ExecutionException, DebuggerCommandException {
    return executeCommand(new SuspendedCommand<String[]>() {
      @Override
      public String[] call() throws ExecutionException, DebuggerCommandException {
        // Print-values 0 makes -var-update report every variable object without values, so the
        // changelist lists all names.
        final Response response = sendRequestAndWaitForDone("-var-update 0 *");
        final GDBTuple changelist = Objects.requireNonNull(response.getResultList().getTuple("changelist"));
        return changelist.stream().map(t -> ((GDBTuple)t).getString("name")).toArray(String[]::new);
      }
    });
  }

  @Override
  public boolean resume() throws ExecutionException {
    return executeCommandNoUserException(this::doResume);
  }

  private boolean doResume() throws ExecutionException, DebuggerCommandException {
    return doResume(false);
  }

  private boolean doResume(boolean suppressRunningEvent) throws ExecutionException, DebuggerCommandException {
    if (getState() == TargetState.NOT_READY) {
      return false;
    }
    return doResumeInternal(suppressRunningEvent);
  }

  /**
   * A non-null exclusive thread continues only that thread; otherwise the command is scoped to the
   * thread and frame of the last stop.
   */
  private boolean doResumeInternal(boolean suppressRunningEvent) throws ExecutionException, GDBCommandException {
    try {
      final GDBExclusiveThread exclusiveThread = myExclusiveThread.get();
      final Long exclusiveThreadId = exclusiveThread.getThreadId();
      buildRequest("-exec-continue %s", exclusiveThreadId != null ? onThread(exclusiveThreadId.longValue()) : onStoppedThreadAndFrame())
                .suppressRunningEvent(suppressRunningEvent)
                .send()
                .waitFor(GDBResponse.ResultRecord.Type.running);
      return true;
    } catch (GDBCommandException e) {
      // when all inferiors have exited
      if (messageContains(e, "The program is not being run.")) {
        return false;
      }
      StopPlace stopPlace = myStopPlace;
      // With no live thread but a known stop place, the session is reported as interrupted at that
      // place instead of failing, so the UI stays consistent.
      if (stopPlace != null && messageContains(e, "Cannot execute this command without a live selected thread")) {
        myHandler.handleInterrupted(stopPlace);
        myHandler.handleNotification(GDBBundle.message("notification.failed.to.resume.no.live.thread"), NotificationType.WARNING);
        return false;
      }
      throw e;
    }
  }

  @Override
  public void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, boolean stepByInstruction)
      throws ExecutionException{
    stepInto(getLastStopThread(), forceStepIntoFramesWithNoDebugInfo, stepByInstruction);
  }

  @Override
  public void stepOver(boolean stepByInstruction)
      throws ExecutionException{
    stepOver(getLastStopThread(), stepByInstruction);
  }

  @Override
  public void stepOut(boolean stopInFramesWithNoDebugInfo)
      throws ExecutionException{
    stepOut(getLastStopThread(), stopInFramesWithNoDebugInfo);
  }

  @NotNull
  private LLThread getLastStopThread() throws ExecutionException {
    // Read once into a local because the volatile field may be cleared concurrently between the
    // check and the use.
    StopPlace stopPlace = myStopPlace;
    // Stepping without a thread argument needs a recorded stop; before the first stop this is an
    // error.
    if (stopPlace == null) {
      throw new ExecutionException(GDBBundle.message("error.cannot.retrieve.stopped.thread"));
    }
    final LLThread thread = stopPlace.thread;
    return thread;
  }

  @Override
  public void stepInto(@NotNull LLThread thread, boolean forceStepIntoFramesWithNoDebugInfo, final boolean stepByInstruction)
      throws ExecutionException {
     executeCommandNoUserException((VoidCommand)() -> {
             // Step mode applies only to source-level stepping; instruction stepping skips it.
             if (!stepByInstruction) {
               doSetStepMode(forceStepIntoFramesWithNoDebugInfo);
             }
             buildRequest("-exec-step%s %s", withInstructionMode(stepByInstruction), onThread(thread.getId()))
            .onSteppingFinished(stopPlace -> {
              // Returning true stops at this place; returning false means a further step was
              // queued and the session keeps running.
              if (stepByInstruction || forceStepIntoFramesWithNoDebugInfo || stopPlace.frame.hasDebugInfo()) {
                return true;
              } else if (isMac() && isIndirectSymbolFrame(stopPlace.frame)) {
                executeAsyncCommand(() -> sendSilentRequest("-exec-step %s", onThread(thread.getId())));
                return false;
              } else {
                return asyncStepOutUntilFrameWithDebugInfo(stopPlace);
              }
            })
            .send()
            .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
      });
  }

  @Override
  public void stepOver(@NotNull LLThread thread, boolean stepByInstruction)
      throws ExecutionException {
    executeCommandNoUserException((VoidCommand)() -> {
      try (final CidrEventSpan ignored = new CidrEventSpan("debug", "stepOver", null)) {
        if (!stepByInstruction) {
          doSetStepMode(false);
        }
        buildRequest("-exec-next%s %s", withInstructionMode(stepByInstruction), onThread(thread.getId()))
          .onSteppingFinished(stepByInstruction ? null : this::asyncStepOutUntilFrameWithDebugInfo)
          .send()
          .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
      }
    });
  }

  @Override
  public void stepOut(@NotNull LLThread thread, boolean stopInFramesWithNoDebugInfo)
      throws ExecutionException{
    executeCommandNoUserException((VoidCommand)() -> {
        doSetStepMode(false);
        try {
          buildRequest("-exec-finish %s", onThread(thread.getId()))
            .onSteppingFinished(stopInFramesWithNoDebugInfo ? null : this::asyncStepOutUntilFrameWithDebugInfo)
            .send()
            .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
        } catch (GDBCommandException e) {
          // This happens when current frame is outermost
          if (messageContains(e, "\"finish\" not meaningful in the outermost frame.")) {
            if (doResume()) {
              return;
            }
          }
          throw e;
        }
      });
  }

  /**
   * Chains itself through onSteppingFinished, issuing -exec-finish repeatedly until a frame with
   * debug info is reached; the return value tells the caller whether to stop at the current place.
   */
  private boolean asyncStepOutUntilFrameWithDebugInfo(@NotNull StopPlace stopPlace) {
    boolean shouldStop = stopPlace.frame.hasDebugInfo();
    if (!shouldStop) {
      final LLThread thread = stopPlace.thread;
      // keep stepping out until a frame with debug info is reached
      executeAsyncCommand(() -> buildRequest("-exec-finish %s", onThread(thread.getId()))
        .onSteppingFinished(this::asyncStepOutUntilFrameWithDebugInfo)
        .send());
    }
    return shouldStop;
  }

  @Override
  public void runTo(@NotNull String path, int line)
      throws ExecutionException{
    runTo(atSourceLine(toEnvPath(path), line));
  }

  @Override
  public void runTo(@NotNull Address address) throws ExecutionException {
    runTo(atAddress(address));
  }

  protected void runTo(@NotNull final String location) throws ExecutionException {
    executeCommandNoUserException(() -> {
      String command = format("advance %s", location);
      // The console "advance" command is wrapped with the last stop place so it runs in that
      // thread's context.
      command = createConsoleCommand(command, myStopPlace);
      return sendRequestAndWaitForRunning("%s", command);
    });
  }

  private static final Pattern LINE_INFO_RESULT =
    Pattern.compile("^Line ([0-9]+) of .* starts at address 0x([0-9a-f]+)(?: (<.*>))? and ends at 0x([0-9a-f]+)(?: (<.*>))?.*");
  private static final Pattern LINE_INFO_NO_CODE_RESULT =
    Pattern.compile("^Line ([0-9]+) of .* is at address 0x([0-9a-f]+)(?: (<.*>))? but contains no code.*");

  @Override
  @NotNull
  public StopPlace jumpToLine(@NotNull final LLThread thread, @NotNull final String path, final int line, boolean canLeaveFunction)
      throws ExecutionException, DebuggerCommandException {
    final StopPlace place = executeCommand(() -> {
      final String sourceLine = atSourceLine(toEnvPath(path), line);
      final Response lineInfoResponse = sendSilentRequestAndWaitForDone("info line %s", sourceLine);
      final String[] outputLines = StringUtil.splitByLines(lineInfoResponse.getOutput(), true);
      final ArrayList<String> result = new ArrayList<>(outputLines.length);
      for (String lineInfo : outputLines) {
        Matcher lineMatcher = LINE_INFO_RESULT.matcher(lineInfo);
        if (lineMatcher.matches()) {
          result.add("0x" + lineMatcher.group(2));
        }
        else {
          lineMatcher = LINE_INFO_NO_CODE_RESULT.matcher(lineInfo);
          if (lineMatcher.matches()) {
            result.add("0x" + lineMatcher.group(2));
          }
        }
      }
      // Exactly one address is required; a line matching several locations, e.g. an inlined or
      // templated function, is reported with all candidates.
      if (result.size() == 0) {
        throw new DebuggerCommandException(String.format("Can't resolve address for line %s", sourceLine));
      }
      if (result.size() > 1) {
        final StringBuilder errMsg = new StringBuilder("Too many candidates found :\n");
        for (String addr : result) {
          errMsg.append("\t").append(addr).append("\n");
        }
        throw new DebuggerCommandException(errMsg.toString());
      }
      final String address = result.get(0);
      return doJumpToAddress(thread, address);
    });
    return place;
  }

  @Override
  @NotNull
  public StopPlace jumpToAddress(@NotNull final LLThread thread, @NotNull final Address address, boolean canLeaveFunction)
      throws ExecutionException, DebuggerCommandException {
    final StopPlace place = executeCommand(() -> doJumpToAddress(thread, address.toString()));
    return place;
  }

  @NotNull
  private StopPlace doJumpToAddress(@NotNull LLThread thread, @NotNull final String value) throws ExecutionException, DebuggerCommandException {
    // move the program counter to the target address
    sendRequestAndWaitForDone("-gdb-set $pc=%s", value);
    
    // The top frame is re-read after the jump so the returned stop place reflects the new program
    // counter.
    final ResultList<LLFrame> frames = doGetFrames(thread.getId(), 0, 1, false);
    return new StopPlace(thread, frames.list.get(0));
  }

  @Override
  public void addPathMapping(int index, @NotNull String from, @NotNull String to)
      throws ExecutionException{
    final PathMapping pathMapping = new PathMapping(from, to);
    final List<PathMapping> list = Collections.singletonList(pathMapping);
    executeCommandNoUserException((VoidCommand)() -> doAddPathMapping(list));
  }

  @Override
  public void addForcedFileMapping(int index, @NotNull String from, @Nullable DebuggerSourceFileHash hash, @NotNull String to)
    throws ExecutionException
  {
    addPathMapping(index, from, to);
  }
}
