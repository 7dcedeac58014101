package com.jetbrains.cidr.execution.debugger.backend.gdb;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.util.events.CidrEventSpan;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GDBDriver extends DebuggerDriver {

  @NotNull
  private final Writer mySink;
  private final BlockingQueue<Response> myResultQueue = new LinkedBlockingQueue<>();
  private final Semaphore myPendingForAttachNotification = new Semaphore();

  @NotNull
  private volatile Communication myCommunication = new Communication("");

  protected interface VoidCommand extends Command<Void> {
    @Override
    @Nullable
    default Void call() throws ExecutionException, DebuggerCommandException {
      run();
      return null;
    }

    void run() throws ExecutionException, DebuggerCommandException;
  }

  /**
   * Start commands use the load timeout instead of the default command timeout.
   */
  protected interface StartCommand<T> extends Command<T> {
    @Override
    default long getTimeout() {
      return getLoadTimeoutMs();
    }
  }

  protected interface LoadingCommand extends StartCommand<Void>, VoidCommand {
  }

  protected interface LaunchCommand extends StartCommand<Integer> {
  }

  protected abstract class AttachConnectCommand implements LaunchCommand {
    @Override
    @NotNull
    public Integer call() throws ExecutionException, DebuggerCommandException {
      // Held from before attach() until the attach notification arrives; the finally releases it
      // even if attach fails, so later waits are not blocked.
      myPendingForAttachNotification.down();
      int pid;
      try {
        pid = attach();
        waitForSemaphore(myPendingForAttachNotification);
      }
      finally {
        myPendingForAttachNotification.up();
      }

      doReadTargetInfo();
      whenAttached();
      // Target info is read and whenAttached() runs while the target is still stopped; only then
      // is it resumed, and the call returns once it reports running.
      sendRequestAndWaitForRunning("-exec-continue");
      return pid;
    }

    protected abstract int attach() throws ExecutionException, DebuggerCommandException;

    protected abstract void whenAttached() throws ExecutionException, DebuggerCommandException;
  }

  protected interface DestroyCommand extends Command<Boolean> {
    @Override
    default long getTimeout() {
      // Destroy commands get a fixed 1500 ms timeout.
      return 1500;
    }
  }

  // Default visitor over struct children: accepts every real and fake child
  private static class StructChildrenVisitor {
    boolean visitRealChild(@NotNull GDBTuple child) {
      return true;
    }

    boolean visitFakeChild(@NotNull LLValue fakeChild, int childrenCount) throws ExecutionException, DebuggerCommandException {
      return true;
    }
  }

  protected class Communication {

    public Communication(@NotNull String command) {
      this(command, false, false, false, false, false, ThreadPlan.DEFAULT);
    }

    public Communication(@NotNull String command,
                         boolean suppressOutputEvent,
                         boolean suppressRunningEvent,
                         boolean suppressTargetFinishedEvent,
                         boolean suppressRunningResult,
                         boolean tearDownRequest,
                         @NotNull ThreadPlan threadPlan) {
      this.command = command;
      // Line breaks are allowed only in a multiline command; any other newline would split one MI
      // command into several.
      CidrDebuggerLog.LOG.assertTrue(!StringUtil.containsLineBreak(command) || isMultilineCommand(),
                     "MI command must not contain unescaped newlines: " + command);
      this.suppressOutputEvent = suppressOutputEvent;
      this.suppressRunningEvent = suppressRunningEvent;
      this.suppressTargetFinishedEvent = suppressTargetFinishedEvent;
      this.suppressRunningResult = suppressRunningResult;
      this.tearDownRequest = tearDownRequest;
      myThreadPlan = threadPlan;
    }

    @NotNull public final String command;
    public final boolean suppressOutputEvent;
    public final boolean suppressRunningEvent;
    public final boolean suppressTargetFinishedEvent;
    public final boolean suppressRunningResult;
    public final boolean tearDownRequest;
    @NotNull public final ThreadPlan myThreadPlan;
    @NotNull public final StringBuffer consoleOutput = new StringBuffer();
    public int receivedSignalCount;

    /**
     * At prompt level 1 only the closing "end" is sent. At level 0 the whole block arrives at once
     * and must end with "\nend".
     */
    protected boolean isMultilineCommand() {
      int promptLevel = getPromptLevel();
      return promptLevel == 1 && command.equals("end") ||
             promptLevel == 0 && command.endsWith("\nend");
    }

    /**
     * These commands are followed by GDB_POKE_COMMAND on the same sink: run and attach on Linux,
     * multiline commands on Windows.
     */
    protected boolean usePokeCommandWorkaround() {
      if (isLinux() && command.startsWith("-exec-run")) {
        return true;
      }
      if (isLinux() && command.startsWith("-target-attach")) {
        return true;
      }
      if (isWindows() && isMultilineCommand()) {
        return true;
      }
      return false;
    }

    public void initiate() throws ExecutionException {
      // myCommunication is set before the command is written, so it is already current when the
      // first byte reaches the sink.
      sendRequestOrSpecialCommunication(command, tearDownRequest, () -> {
        myCommunication = this;
        doInitiate();
      });
    }

    public void doInitiate() throws ExecutionException {
      doWrite(command);
      if (usePokeCommandWorkaround()) {
        doWrite(GDB_POKE_COMMAND);
      }
    }

    /**
     * A write failure after the target terminated is reported as a finished execution rather than
     * a send error.
     */
    protected void doWrite(@NotNull String command) throws ExecutionException {
      try {
        doWriteIO(command);
      }
      catch (IOException e) {
        if (isTerminated()) {
          throw new ExecutionFinishedException(e);
        }
        throw new ExecutionException(GDBBundle.message("error.cannot.send.request"), e);
      }
    }

    protected void doWriteIO(@NotNull String command) throws IOException {
      if (CidrDebuggerLog.LOG.isDebugEnabled()) CidrDebuggerLog.LOG.debug(">" + command);
      // Flushed each time so the command reaches GDB at once instead of staying buffered.
      mySink.write(command + "\n");
      mySink.flush();
    }

    public Response createResponse(GDBResponse.@NotNull Record record) {
      // Captures the console output and signal count gathered so far into the response.
      return new ResultResponse(record, consoleOutput.toString(), receivedSignalCount);
    }

    @SuppressWarnings("SameParameterValue")
    public Response waitAndPokeForPrompt(int timeout) throws ExecutionException {
      return doWaitForResponse(true, timeout);
    }

    /**
     * With no expected types any record is accepted. Otherwise a mismatch either ends the session
     * or is thrown as a GDB error or an unexpected response.
     */
    public @NotNull Response waitFor(GDBResponse.ResultRecord.Type... expectedTypes) throws ExecutionException, GDBCommandException {
      Response response = doWaitForResponse(false, 0);

      GDBResponse.Record result = response.getRecord();
      GDBResponse.RecordType resultType = result.getType();
      if (expectedTypes.length == 0 ||
          ArrayUtil.contains(resultType, expectedTypes)) return response;

      String errorMessage = response.getGDBErrorMessage();
      // Interrupting a target that is not executing is an expected race, so it is not logged.
      if (!"-exec-interrupt".equals(command) || !"mi_cmd_exec_interrupt: Inferior not executing.".equals(errorMessage)) {
        CidrDebuggerLog.LOG.warn("[UNEXPECTED] >" + command);
        CidrDebuggerLog.LOG.warn("[UNEXPECTED] <" + result);
      }
      if (getState() != TargetState.NOT_READY) {
        // The process is gone, so the target is marked terminated before the session is ended.
        if ("ptrace: No such process.".equals(errorMessage)) {
          handleTargetTerminated(ExitStatus.UNKNOWN);
          throw new ExecutionFinishedException();
        }
        // Waiting for "running" after the target has finished cannot succeed.
        if (getState() == TargetState.FINISHED && ArrayUtil.contains(GDBResponse.ResultRecord.Type.running, expectedTypes)) {
          throw new ExecutionFinishedException();
        }
      }

      if (resultType == GDBResponse.ResultRecord.Type.error) {
        throw response.createGDBError();
      }
      throw unexpectedResponse(result);
    }

    @NotNull
    private Response doWaitForResponse(boolean isConsoleCommand, int timeout) throws ExecutionException {
      try (final CidrEventSpan ignored = new CidrEventSpan("debug", "doWaitForResponse", command)) {
        int totalTime = 0;
        int timeStep = 125;
        //noinspection ConstantConditions
        final int EXP_BACK_OFF = 2;
        //noinspection InfiniteLoopStatement
        while (true) {
          Response result = myResultQueue.poll(timeStep, TimeUnit.MILLISECONDS);
          if (result != null) {
            return result;
          }

          totalTime += timeStep;
          if (timeout > 0 && totalTime > timeout) {
            throw new ExecutionException(GDBBundle.message("error.no.result.response.or.multiline.prompt.within.reasonable.amount.time"));
          }

          // Console commands get an empty line after each empty poll.
          if (isConsoleCommand) {
            // poke a console command with an empty line while waiting
            doWrite("\n");
          }

          timeStep *= EXP_BACK_OFF;
        }
      }
      catch (InterruptedException e) {
        throw new ExecutionException(GDBBundle.message("error.execution.interrupted"), e);
      }
    }

    private static final String GDB_POKE_COMMAND = "0-gdb-set $__poke_gdb=1";
  }

  public interface MIResponseFilter extends BiFunction<String, String, String> {
    @Override
    String apply(@NotNull String output, @NotNull String line);
  }

  protected interface ThreadPlan {
    /**
     * The default plan returns true from both callbacks.
     */
    ThreadPlan DEFAULT = new ThreadPlan() {};

    default boolean onSteppingFinished(@NotNull StopPlace stopPlace) throws ExecutionException {
      return true;
    }

    default boolean onBreakpointHit(@NotNull StopPlace stopPlace, int breakpointNumber) throws ExecutionException {
      return true;
    }

    @FunctionalInterface
    interface SteppingFinished extends ThreadPlan {
      @Override
      boolean onSteppingFinished(@NotNull StopPlace stopPlace) throws ExecutionException;
    }

    @FunctionalInterface
    interface BreakpointHit extends ThreadPlan {
      @Override
      boolean onBreakpointHit(@NotNull StopPlace stopPlace, int breakpointNumber) throws ExecutionException;
    }
  }

  public interface Command<T> {
    @Nullable
    T call() throws ExecutionException, DebuggerCommandException;

    default long getTimeout() {
      return getTimeoutMs();
    }
  }

  public interface SuspendedCommand<T> extends Command<T> {
  }

  public abstract static class EvaluationCommand<T> implements SuspendedCommand<T> {
    public EvaluationCommand(@NotNull String expression) {
      myExpression = expression;
    }

    @NotNull
    public String getExpression() { return myExpression; }

    @Override
    public long getTimeout() {
      return getEvaluationTimeoutMs();
    }

    @NotNull private final String myExpression;
  }

  private abstract static class ConsoleCommand<T> extends EvaluationCommand<T> {
    ConsoleCommand(@NotNull String expression) {
      super(expression);
    }
  }

  /**
   * Builder for a Communication. Flags default to false and the thread plan to DEFAULT until
   * send() creates and initiates it.
   */
  protected class Request {
    @NotNull private final String myCommand;
    private boolean mySuppressOutputEvent;
    private boolean mySuppressRunningEvent;
    private boolean mySuppressTargetFinishedEvent;
    private boolean mySuppressRunningResult;
    @NotNull private ThreadPlan myThreadPlan = ThreadPlan.DEFAULT;
    private boolean myTearDownRequest;

    public Request(@NotNull String command) {
      myCommand = command;
    }

    @NotNull
    public Communication send() throws ExecutionException {
      Communication communication = new Communication(myCommand, mySuppressOutputEvent, mySuppressRunningEvent, mySuppressTargetFinishedEvent, mySuppressRunningResult, myTearDownRequest,
                                                      myThreadPlan);
      communication.initiate();
      return communication;
    }

    @NotNull
    public String getCommand() { return myCommand; }

    /**
     * The target-finished event is not included and must be suppressed separately.
     */
    public Request suppressAll() {
      return suppressOutputEvent().suppressRunningEvent().suppressRunningResult();
    }

    public Request suppressOutputEvent() {
      return suppressOutputEvent(true);
    }

    public Request suppressOutputEvent(boolean suppressOutputEvent) {
      mySuppressOutputEvent = suppressOutputEvent;
      return this;
    }

    public Request suppressRunningEvent() {
      return suppressRunningEvent(true);
    }

    public Request suppressRunningEvent(boolean suppressRunningEvent) {
      mySuppressRunningEvent = suppressRunningEvent;
      return this;
    }

    public Request suppressTargetFinishedEvent() {
      return suppressTargetFinishedEvent(true);
    }

    public Request suppressTargetFinishedEvent(boolean suppressTargetFinishedEvent) {
      mySuppressTargetFinishedEvent = suppressTargetFinishedEvent;
      return this;
    }

    public Request suppressRunningResult() {
      return suppressRunningResult(true);
    }

    public Request suppressRunningResult(boolean suppressRunningResult) {
      mySuppressRunningResult = suppressRunningResult;
      return this;
    }

    private Request tearDownRequest(boolean tearDownRequest) {
      myTearDownRequest = tearDownRequest;
      return this;
    }

    public Request withThreadPlan(@Nullable ThreadPlan threadPlan) {
      // Null maps to DEFAULT, so a Communication never holds a null plan.
      myThreadPlan = threadPlan != null ? threadPlan : ThreadPlan.DEFAULT;
      return this;
    }

    public Request onSteppingFinished(@Nullable ThreadPlan.SteppingFinished threadPlan) {
      return withThreadPlan(threadPlan);
    }
  }
}
