/*
 * Drives a GDB process through its machine interface (MI). MI commands are written as single lines
 * to GDB's stdin, and the process listener parses every stdout line into a stream, result or async
 * record. Commands run one at a time on a single-thread executor: each Communication takes
 * myCommandSemaphore before writing, becomes the current communication whose flags and thread plan
 * decide which events are reported, then waits on myResultQueue for its result record, while GDB's
 * "(gdb)" prompt line releases the semaphore for the next command. Async stop records set
 * myStopPlace, wake interrupt waiters through myStopSemaphore and are routed to breakpoint,
 * watchpoint, signal or stepping handlers. Launch, attach and remote connect first allocate an
 * inferior and configure GDB, then start the target with stdin and output redirection chosen per
 * host OS, and variable values are backed by GDB var objects that are created lazily and cached in
 * LLValue user data.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.UnixProcessManager;
import com.intellij.execution.util.ExecUtil;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.NotNullFunction;
import com.intellij.util.NotNullProducer;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.VersionUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.ProcessOutputReaders;
import com.jetbrains.cidr.execution.WinPipe;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandTimedOutException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationTimedOutException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerIllegalStateException;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction;
import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.jetbrains.cidr.execution.debugger.backend.LLSection;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolicBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.AsyncRecord;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.Record;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.RecordType;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.ResponseParseException;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.ResultRecord;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.StreamRecord;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBTuple.Location;
import com.jetbrains.cidr.execution.debugger.backend.gdb.lang.GDBLanguage;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.execution.debugger.memory.AddressUtil;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.toolchains.OSType;
import com.pty4j.unix.Pty;

import gnu.trove.TLongHashSet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.PrintFormat;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.ResultRecord.Type.connected;
import static com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.ResultRecord.Type.done;
import static com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.ResultRecord.Type.error;
import static com.jetbrains.cidr.execution.debugger.backend.gdb.GDBResponse.ResultRecord.Type.running;

public class GDBDriver extends DebuggerDriver {
  /**
   * Applied in the process listener to every complete MI line before it is parsed; it receives the
   * current communication's command as well. While null, lines are parsed unchanged.
   */
  private volatile @Nullable MIResponseFilter myMIResponseFilter;

  /**
   * Rewrites every regexp match in each MI line; for example regexp "\\d+" with replacement "N"
   * turns "^done,value=\"42\"" into "^done,value=\"N\"".
   */
  public void setMIOutputFilterInTests(@NotNull @RegExp String regexp, @NotNull String replacement) {
    setMIOutputFilterInTests(text -> text.replaceAll(regexp, replacement));
  }

  /**
   * Adapts a line-only function into a response filter that ignores the command argument; null
   * removes the filter.
   */
  public void setMIOutputFilterInTests(@Nullable NotNullFunction<String, String> miOutputFilter) {
    setMIResponseFilterInTests(miOutputFilter == null ? null : (request, s) -> miOutputFilter.fun(s));
  }

  public void setMIResponseFilterInTests(@Nullable MIResponseFilter miResponseFilter) {
    myMIResponseFilter = miResponseFilter;
  }

  /**
   * One request/response exchange with GDB. While it is myCommunication, its suppress flags are
   * read by the handle* overrides and its thread plan by the stop handling, console stream text is
   * collected into consoleOutput, and signal stops are counted.
   */
  protected class Communication {
    /**
     * Written after some commands by doInitiate. Its token 0 makes doProcessResponse drop its "0^"
     * result, so no response is queued; the command only sets a GDB convenience variable.
     */
    private static final String GDB_POKE_COMMAND = "0-gdb-set $__poke_gdb=1";

    public final @NotNull String command;
    public final boolean suppressOutputEvent;
    public final boolean suppressRunningEvent;
    public final boolean suppressTargetFinishedEvent;
    public final boolean suppressRunningResult;
    public final boolean tearDownRequest;
    public final @NotNull ThreadPlan myThreadPlan;
    /**
     * Filled from the process listener thread in doProcessStreamRecord while the command thread
     * waits, then copied into the response by createResponse.
     */
    public final @NotNull StringBuffer consoleOutput = new StringBuffer();

    /**
     * Incremented by doProcessAsyncRecord for every signal-received stop while this is the current
     * communication; doCreateVar freezes the var object when the count is non-zero.
     */
    public int receivedSignalCount;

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
      // MI reads one command per line, so a line break is accepted only in a command that
      // isMultilineCommand recognises.
      CidrDebuggerLog.LOG.assertTrue(!StringUtil.containsLineBreak(command) || isMultilineCommand(),
                                     "MI command must not contain unescaped newlines: " + command);
      this.suppressOutputEvent = suppressOutputEvent;
      this.suppressRunningEvent = suppressRunningEvent;
      this.suppressTargetFinishedEvent = suppressTargetFinishedEvent;
      this.suppressRunningResult = suppressRunningResult;
      this.tearDownRequest = tearDownRequest;
      myThreadPlan = threadPlan;
    }

    protected boolean isMultilineCommand() {
      int promptLevel = getPromptLevel();
      // True for "end" typed inside a one-level multiline prompt, or, outside any prompt, for a
      // whole block sent at once whose last line is "end" (e.g. "commands 1\nsilent\nend").
      return promptLevel == 1 && command.equals("end") || promptLevel == 0 && command.endsWith("\nend");
    }

    protected boolean usePokeCommandWorkaround() {
      // run-related state transitions
      if (isLinux() && command.startsWith("-exec-run")) return true;
      if (isLinux() && command.startsWith("-target-attach")) return true;

      // multiline input
      if (isWindows() && isMultilineCommand()) return true;

      return false;
    }

    public void initiate() throws ExecutionException {
      // Goes through sendRequestOrSpecialCommunication, so the write happens only after the
      // previous command's prompt has released the command semaphore.
      sendRequestOrSpecialCommunication(command, tearDownRequest, () -> {
        // Becoming the current communication before writing ensures that records arriving for this
        // command are attributed to it and use its flags.
        myCommunication = this;
        doInitiate();
      });
    }

    public void doInitiate() throws ExecutionException {
      doWrite(command);
      // The poke goes out directly after the command, under the same semaphore hold.
      if (usePokeCommandWorkaround()) {
        doWrite(GDB_POKE_COMMAND);
      }
    }

    protected void doWrite(@NotNull String command) throws ExecutionException {
      try {
        doWriteIO(command);
      }
      catch (IOException e) {
        // A failed write while GDB is terminating or terminated is reported as the end of the
        // session rather than as a request failure.
        if (isTerminated()) {
          throw new ExecutionFinishedException(e);
        }
        throw new ExecutionException("Cannot send request", e);
      }
    }

    protected void doWriteIO(@NotNull String command) throws IOException {
      if (CidrDebuggerLog.LOG.isDebugEnabled()) {
        CidrDebuggerLog.LOG.debug(">" + command);
      }
      // The newline terminates the MI command. The flush is needed because the OutputStreamWriter
      // buffers, and GDB would otherwise never see the line.
      mySink.write(command + "\n");
      mySink.flush();
    }

    public Response createResponse(@NotNull Record record) {
      return new ResultResponse(record, consoleOutput.toString(), receivedSignalCount);
    }

    /**
     * Used for console commands: while waiting, each timed-out poll writes a blank line to GDB.
     * Fails once timeoutMs has elapsed, and waits without limit if timeoutMs is 0.
     */
    public void waitAndPokeForPrompt(int timeoutMs) throws ExecutionException {
      doWaitForResponse(true, timeoutMs);
    }

    public @NotNull Response waitFor(ResultRecord.Type @NotNull ... expectedTypes) throws ExecutionException, GDBCommandException {
      // Takes the next queued response, which can also be an ErrorResponse or, after a multiline
      // prompt, the NULL marker.
      Response response = doWaitForResponse(false, 0);
      Record result = response.getRecord();
      RecordType resultType = result.getType();
      // With no expected types, any record is returned as is, including error records; detach and
      // doGetFrames rely on this to inspect the message themselves.
      if (expectedTypes.length != 0 && !ArrayUtil.contains(resultType, expectedTypes)) {
        String errorMessage = response.getGDBErrorMessage();
        // An interrupt that reaches an inferior that is not executing is an expected outcome, so
        // it is not logged as a warning.
        if (!"-exec-interrupt".equals(command) || !INFERIOR_NOT_EXECUTING.equals(errorMessage)) {
          CidrDebuggerLog.LOG.warn(">" + command);
          CidrDebuggerLog.LOG.warn("<" + result);
        }
        // Once the target has been set up, a vanished process or a run request answered after the
        // target finished are reported as the end of the session rather than as a command error.
        if (getState() != TargetState.NOT_READY) {
          if ("ptrace: No such process.".equals(errorMessage)) {
            handleTargetTerminated();
            throw new ExecutionFinishedException();
          }
          if (getState() == TargetState.FINISHED && ArrayUtil.contains(ResultRecord.Type.running, expectedTypes)) {
             throw new ExecutionFinishedException();
          }
        }
        // An error record becomes a GDBCommandException carrying GDB's msg; any other unexpected
        // record type becomes a plain ExecutionException.
        if (resultType == ResultRecord.Type.error) {
          throw response.createGDBError();
        }
        throw unexpectedResponse(result);
      }
      return response;
    }

    private @NotNull Response doWaitForResponse(boolean isConsoleCommand, int timeoutMs) throws ExecutionException {
      try {
        int timeoutElapsedMs = 0;
        // Polls with a doubling step of 125, 250, 500, 1000 ms and so on. With timeoutMs 1000, the
        // elapsed time after each poll is 125, 375, 875 and 1875, so the exception comes after the
        // fourth poll.
        int timeoutStepMs = 125;
        final int EXP_BACK_OFF = 2;
        while (true) {
          Response response = myResultQueue.poll(timeoutStepMs, TimeUnit.MILLISECONDS);
          if (response != null) {
            return response;
          }
          timeoutElapsedMs += timeoutStepMs;
          if (timeoutMs > 0 && timeoutElapsedMs > timeoutMs) {
            throw new ExecutionException("No result response or multiline prompt within reasonable amount of time");
          }

          if (isConsoleCommand) {
            // Between polls a console command gets a blank line, so GDB keeps receiving input
            // while the driver waits for a result or a multiline prompt.
            doWrite("\n");
          }
          timeoutStepMs *= EXP_BACK_OFF;
        }
      }
      catch (InterruptedException e) {
        throw new ExecutionException("Execution interrupted", e);
      }
    }
  }

  protected interface Response {
    /**
     * Marker offered to the queue by enterPromptMode when GDB shows a multiline prompt. Its
     * accessors throw, so it is only ever compared by identity.
     */
    Response NULL = new Response() {
      @Override
      public @NotNull Record getRecord() {
        throw new UnsupportedOperationException();
      }

      @Override
      public @NotNull String getOutput() {
        throw new UnsupportedOperationException();
      }

      @Override
      public int getReceivedSignalCount() {
        throw new UnsupportedOperationException();
      }
    };

    @NotNull Record getRecord() throws ExecutionException;

    default @NotNull GDBTuple getResultList() throws ExecutionException {
      return getRecord().getResultList();
    }

    @NotNull String getOutput() throws ExecutionException;

    /**
     * A no-op for real results. ErrorResponse overrides it to throw, which is how checkErrors
     * turns queued failures into exceptions.
     */
    default void checkError() throws ExecutionException { }

    default @NotNull GDBCommandException createGDBError() throws ExecutionException {
      String errorMessage = getGDBErrorMessage();
      // A result record without a msg field still yields an exception with a generic message.
      if (errorMessage == null)
        errorMessage = "Unknown GDB error";
      return new GDBCommandException(this, errorMessage);
    }

    default @Nullable String getGDBErrorMessage() throws ExecutionException {
      return getRecord().getResultList().getString("msg");
    }

    int getReceivedSignalCount() throws ExecutionException;
  }

  /**
   * Immutable snapshot of one result record, the console text gathered for it and the number of
   * signal stops seen while it ran.
   */
  private static class ResultResponse implements Response {
    private final @NotNull Record myRecord;
    private final @NotNull String myOutput;
    private final int myReceivedSignalCount;

    ResultResponse(@NotNull Record record, @NotNull String output, int receivedSignalCount) {
      myRecord = record;
      myOutput = output;
      myReceivedSignalCount = receivedSignalCount;
    }

    @Override
    public @NotNull Record getRecord() {
      return myRecord;
    }

    @Override
    public @NotNull String getOutput() {
      return myOutput;
    }

    @Override
    public int getReceivedSignalCount() {
      return myReceivedSignalCount;
    }
  }

  /**
   * Stands in for a result when processing failed or GDB terminated. Every accessor throws, so a
   * waiter receives the error instead of a record.
   */
  private static class ErrorResponse implements Response {
    private final @NotNull NotNullProducer<ExecutionException> myErrorSupplier;

    ErrorResponse(@Nullable Throwable throwable) {
      // The exception is built by the supplier on each access, so every throw gets a fresh
      // instance with its own stack trace.
      this(() -> new ExecutionException(throwable));
    }

    ErrorResponse(@Nullable String message, @Nullable Throwable throwable) {
      this(() -> new ExecutionException(message, throwable));
    }

    ErrorResponse(@NotNull NotNullProducer<ExecutionException> errorSupplier) {
      myErrorSupplier = errorSupplier;
    }

    public @NotNull ExecutionException getError() {
      return myErrorSupplier.produce();
    }

    @Override
    public @NotNull Record getRecord() throws ExecutionException {
      throw getError();
    }

    @Override
    public @NotNull String getOutput() throws ExecutionException {
      throw getError();
    }

    @Override
    public void checkError() throws ExecutionException {
      throw getError();
    }

    @Override
    public int getReceivedSignalCount() throws ExecutionException {
      throw getError();
    }
  }

  /**
   * Mutable builder for one command. Its flags start as false with the DEFAULT plan, the setters
   * return this for chaining, and send() copies the flags into a new Communication and initiates
   * it.
   */
  protected class Request {
    private final @NotNull String myCommand;

    private boolean mySuppressOutputEvent;
    private boolean mySuppressRunningEvent;
    private boolean mySuppressTargetFinishedEvent;
    private boolean mySuppressRunningResult;
    private @NotNull ThreadPlan myThreadPlan = ThreadPlan.DEFAULT;
    private boolean myTearDownRequest;

    public Request(@NotNull String command) {
      myCommand = command;
    }

    public @NotNull Communication send() throws ExecutionException {
      Communication communication = new Communication(
        myCommand,
        mySuppressOutputEvent,
        mySuppressRunningEvent,
        mySuppressTargetFinishedEvent,
        mySuppressRunningResult,
        myTearDownRequest,
        myThreadPlan
      );
      // Returns once the command is written; the caller must still call waitFor or
      // waitAndPokeForPrompt to consume the result.
      communication.initiate();
      return communication;
    }

    public @NotNull String getCommand() {
      return myCommand;
    }

    /**
     * Silences output, the running event and the queued running result, but leaves target-finished
     * events enabled.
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

    /**
     * Set only by the interrupt and exit paths; it lets the command pass
     * throwIfTerminatedOrHasPendingErrors while GDB is already terminating.
     */
    private Request tearDownRequest(boolean tearDownRequest) {
      myTearDownRequest = tearDownRequest;
      return this;
    }

    public Request withThreadPlan(@Nullable ThreadPlan threadPlan) {
      // A null plan maps to DEFAULT, so myThreadPlan in a Communication is never null.
      myThreadPlan = threadPlan != null ? threadPlan : ThreadPlan.DEFAULT;
      return this;
    }

    public Request onSteppingFinished(ThreadPlan.@Nullable SteppingFinished threadPlan) {
      return withThreadPlan(threadPlan);
    }
  }

  /**
   * Matches GDB's banner: after "GNU gdb ", one or more parenthesised groups (which may nest one
   * level), then skips non-digits and captures a version of two or three parts. "GNU gdb (GDB)
   * 12.1" yields "12.1".
   */
  public static final Pattern VERSION_PATTERN =
    Pattern.compile("^GNU gdb (?:\\([^()]*(?:(?:\\([^()]+\\))[^()]*)*\\))+[^\\d]*(\\d+\\.\\d+(?:\\.\\d+)?).*");

  /**
   * Both keys are read from GDB's command line user data in doSetUpGDB to decide which pretty
   * printers to install.
   */
  public static final Key<String> PRETTY_PRINTERS_PATH = Key.create("GDBDriver.PRETTY_PRINTERS_PATH");
  public static final Key<Boolean> ENABLE_STL_PRETTY_PRINTERS = Key.create("GDBDriver.ENABLE_STL_PRETTY_PRINTERS");
  /**
   * Deferred loader for an LLValue; doLoadVariable runs it once and then removes it.
   */
  private static final Key<LLValueLoader> LLVALUE_DATA_LOADER =
    Key.create("GDBDriver.LLVALUE_DATA_LOADER");
  /**
   * Holds the loaded var object data of an LLValue; doLoadVariable requires it after any loader
   * has run.
   */
  private static final Key<LLValueLoadedData> LLVALUE_DATA =
    Key.create("GDBDriver.LLVALUE_DATA");
  /**
   * Caches the child list of a small class value so that counting and listing its children use one
   * -var-list-children call.
   */
  private static final Key<GDBTuple> LLVALUE_CLASS_CHILDREN_CACHE =
    Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN");
  /**
   * Caches the flattened child count computed by doGetChildrenCount.
   */
  private static final Key<Integer> LLVALUE_CLASS_CHILDREN_COUNT_CACHE =
    Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN_COUNT_CACHE");
  /**
   * Marks a synthetic map entry built by doGetMapChildren and holds its key and value.
   */
  private static final Key<MapElement> LLVALUE_MAP_ELEMENT =
    Key.create("GDBDriver.LLVALUE_MAP_ELEMENT");
  /**
   * GDB error text for an interrupt of an inferior that is not executing; waitFor does not warn
   * about it.
   */
  private static final String INFERIOR_NOT_EXECUTING = "mi_cmd_exec_interrupt: Inferior not executing.";
  private static final String MAX_COMPLETIONS_REACHED = "*** List may be truncated, max-completions reached. ***";
  private static final String CANNOT_SET_WATCHPOINT_FOR_EXPRESSION = "Cannot set a watchpoint for this expression";
  /**
   * Disassembly text for unreadable memory; parseInstruction returns null for such lines.
   */
  private static final Pattern CANNOT_ACCESS_MEMORY_AT_ADDRESS = Pattern.compile("Cannot access memory at address 0x([0-9a-f]+)(?: .*)?");

  /**
   * Parses a "disassemble /r" line: up to four leading characters (such as a "=> " marker), a hex
   * address, an optional <symbol+offset>, a tab, space-separated hex byte pairs, a tab and the
   * instruction text. For example "   0x401136 <main+4>:\t48 83 ec 10\tsub $0x10,%rsp" gives
   * address 401136, "<main+4>", "48 83 ec 10" and "sub $0x10,%rsp".
   */
  private static final Pattern INSTRUCTION_LINE =
    Pattern.compile("^.{0,4}0x([0-9a-f]+)(?: (<.*>))?:\t((?:[0-9a-f]{2}(?: |(?=\t)))+)\t(.*)$");

  /**
   * Splits at the first '#', with trailing whitespace before it trimmed: "mov %eax,%ebx  # note"
   * gives "mov %eax,%ebx" and "note".
   */
  private static final Pattern INSTRUCTION_COMMENT = Pattern.compile("^([^#]*?)\\s*#\\s*(.*)$");

  /**
   * Lines with "(bad)" before any '#' yield an instruction without text or comment.
   */
  private static final Pattern BAD_INSTRUCTION_WITH_PREFIX_SUFFIX = Pattern.compile("^[^#]*(\\(bad\\)).*$");

  /**
   * Matches an instruction ending in 0 or a hex address followed by <symbol>. parseInstruction
   * rewrites "callq 0x401030 <puts@plt>" to "callq 0x401030  # <puts@plt>", so the symbol becomes
   * the comment.
   */
  private static final Pattern INSTRUCTION_ENDING_WITH_ADDRESS_AND_SYMBOL_NAME =
    Pattern.compile("^([^#]*(?:0|0x[0-9a-f]+))\\s*(<.*>)\\s*$", Pattern.CASE_INSENSITIVE);

  private static final Pattern WHATIS_TYPE_OUTPUT = Pattern.compile("^type = (?:(?:/\\* real type = (.*) \\*/\\n.*)|(.*))\\n");
  /**
   * Removes non-word characters when an expression is turned into a var object name.
   */
  private static final Pattern NON_ID_PATTERN = Pattern.compile("\\W+");

  /**
   * A multiline prompt is optional spaces followed by '>'; its length is taken as the nesting
   * level, so ">" is 1 and " >" is 2.
   */
  private static final Pattern PROMPT = Pattern.compile("[ ]*>");
  private static final Pattern PRINT_RESULT = Pattern.compile("^\\$\\d+ = (\\d+)\\s*");

  /**
   * Reads a "maintenance info sections" line such as " 0x400238->0x400254 at 0x238: .interp ALLOC
   * LOAD" into start, end, name ".interp" and the flag text " ALLOC LOAD".
   */
  private static final Pattern SECTIONS_INFO =
    Pattern.compile("^\\s*(0x[0-9a-f]+)->(0x[0-9a-f]+)(?: at 0x[0-9a-f]+): (\\S+)(.*)$");

  /**
   * Lines starting with this prefix begin the section list of a new object file.
   */
  private static final String OBJECT_FILE_PREFIX = "  Object file: ";
  /**
   * Commands carrying this token have their "0^" results dropped in doProcessResponse.
   */
  private static final int IGNORE_RESPONSE_COMMAND_TOKEN = 0;

  /**
   * Splits a pointer value such as 0x4006f4 "hello" into the address "0x4006f4" and the
   * description "hello" including its quotes. An optional <symbol> is skipped, and a one-letter
   * prefix such as L"..." or a trailing "..." stays in the description.
   */
  private static final Pattern VALUE_DESCRIPTION_PATTERN =
    Pattern.compile("^(0x\\p{XDigit}+)(?: <.+?>)?(?: (\\w?\".*\"(?:\\.\\.\\.)?))?$");

  /**
   * Set by doSetMIAsync; when true, doInterrupt uses -exec-interrupt instead of a signal.
   */
  private volatile boolean myMIAsyncMode = false;
  /**
   * The step-mode value last requested, so that doSetStepMode skips redundant gdbSet calls.
   */
  private volatile boolean myStepMode = false;

  private final @NotNull DebuggerDriverConfiguration myStarter;
  /**
   * Signal name without its "SIG" prefix, such as "STOP" or "INT", chosen once in the constructor.
   */
  private final @NotNull String myInterruptSignalName;
  /**
   * Parsed from the first console stream text that yields a version; it also decides
   * myWindowsIoRedirectionEnabled.
   */
  private @Nullable Version myGdbVersion;

  /**
   * Set by doSelectWinbreakBinary; on Windows, interrupting through a signal fails while it is
   * null.
   */
  private @Nullable String myWinBreakPath;
  private boolean myWindowsIoRedirectionEnabled;

  private final @NotNull GeneralCommandLine myGdbCommandLine;
  private final @NotNull BaseProcessHandler myProcessHandler;
  /**
   * On Mac hosts step-mode is switched on once during setup, and doSetStepMode then only tracks
   * the flag.
   */
  private final boolean myEmulateStepMode;

  /**
   * One entry per nested multiline prompt level, so its size is the prompt level. It is updated
   * from the output thread and read from command threads, so every access synchronizes on the
   * deque.
   */
  private final Deque<Integer> myPromptLevelStack = new ArrayDeque<>();
  private final @NotNull Writer mySink;
  /**
   * Set by launch to a pty, a named pipe or a Windows pipe, and cleared on termination; it stays
   * null when no stdin redirection was set up.
   */
  private volatile @Nullable OutputStream myProcessInput;
  /**
   * Names of var objects made by doCreateVar. Its size numbers new names, and the list is emptied
   * by the deletion queued from setState when the target becomes suspended.
   */
  private final Collection<String> allocatedVariables = new ArrayList<>();
  /**
   * Shared placeholder for values whose type could not be computed: empty id, zero children and an
   * empty value, so nothing more is loaded for them.
   */
  private static final LLValueLoadedData EMPTY_LOADED_VALUE =
          new LLValueLoadedData("", null, 0,
                                false, false, "", "");

  /**
   * Returned by getProcessInput so callers hold one stream for the whole session. Each call
   * forwards to the current target input, and writes made while there is none are dropped.
   */
  private final OutputStream myProcessInputProxy = new OutputStream() {
    @Override
    public void write(int b) throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.write(b);
      }
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.write(bytes, offset, length);
      }
    }

    @Override
    public void close() throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.close();
      }
    }

    @Override
    public void flush() throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.flush();
      }
    }
  };
  /**
   * Held from a command's write until GDB's "(gdb)" prompt, a multiline prompt or termination
   * releases it, so only one command is outstanding at a time.
   */
  private final Semaphore myCommandSemaphore = new Semaphore();
  /**
   * Pool limited to one thread, so submitted commands run strictly one after another.
   */
  private final ExecutorService myCommandExecutor;

  /**
   * Filled by the output thread with results, prompt markers and errors, and drained by the
   * waiting command or by checkErrors.
   */
  private final BlockingQueue<Response> myResultQueue = new LinkedBlockingQueue<>();
  /**
   * Lowered by doInterruptAndWait before interrupting. The next stop record, target finish or
   * termination raises it.
   */
  private final Semaphore myStopSemaphore = new Semaphore();
  /**
   * Written for every stop record: true when the stop came from SIGINT or the configured interrupt
   * signal.
   */
  private boolean myIsInterruptedStop;
  /**
   * Held during attach and connect. The first stop record afterwards raises it and is otherwise
   * ignored.
   */
  private final Semaphore myPendingForAttachNotification = new Semaphore();

  /**
   * Set from the thread-group-started notification; launch returns it, and doInterrupt only acts
   * while it is known.
   */
  private volatile @Nullable Integer myTargetPID = null;
  /**
   * Program counters of indirect symbol stubs, loaded on Mac hosts for launches.
   */
  private volatile @Nullable TLongHashSet myIndirectSymbols;

  /**
   * Cached section listing, rebuilt after library notifications set it back to null.
   */
  private @Nullable Map<String, List<LLSection>> mySectionsMap;
  /**
   * Thread and frame of the last stop; cleared on a running result, so while running the commands
   * target the current thread.
   */
  private volatile @Nullable StopPlace myStopPlace = null;
  /**
   * Starts as a placeholder with an empty command, so the flags read before the first request are
   * all false.
   */
  private volatile @NotNull Communication myCommunication = new Communication("");
  /**
   * Display string of the last command, used only in the timeout warning.
   */
  private volatile @Nullable String myLastCommand = null;
  /**
   * Set per command on the executor thread; the console stream handler only looks for multiline
   * prompts while it is true.
   */
  private boolean myIsConsoleCommand;

  @Deprecated
  public GDBDriver(@NotNull Handler handler, @NotNull DebuggerDriverConfiguration starter) throws ExecutionException {
    this(handler, starter, ArchitectureType.UNKNOWN);
  }

  public GDBDriver(@NotNull Handler handler,
                   @NotNull DebuggerDriverConfiguration starter,
                   @NotNull ArchitectureType architectureType) throws ExecutionException {

    super(handler);

    myStarter = starter;
    myInterruptSignalName = getInterruptSignalName();
    myEmulateStepMode = isMac();

    // Single-thread executor named after the class; doExecuteCommand submits every command to it.
    myCommandExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor(getClass().getSimpleName(), 1);

    myGdbCommandLine = myStarter.createDriverCommandLine(this, architectureType);
    myProcessHandler = createDebugProcessHandler(myGdbCommandLine, myStarter);

    // Listener on GDB's output: stdout carries MI records, stderr is forwarded as debugger output,
    // and termination triggers cleanup.
    myProcessHandler.addProcessListener(new ProcessAdapter() {
      private @NotNull StringBuilder myBuffer = new StringBuilder();

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        String text = event.getText();

        // Output arrives in arbitrary chunks, so text is buffered and only complete lines are
        // handed on. For the chunks "^do" and "ne\n(gd", "^done" is processed and "(gd" waits for
        // the next chunk.
        if (outputType == ProcessOutputTypes.STDOUT) {
          myBuffer.append(text);

          String content = myBuffer.toString();
          boolean changed = false;

          int end;
          while ((end = content.indexOf("\n")) != -1) {
            String response = content.substring(0, end).trim();
            content = content.substring(end + 1);
            changed = true;

            // A filter may turn one line into several or into none; each resulting line is
            // processed separately.
            MIResponseFilter filter = myMIResponseFilter;
            if (filter != null) {
              for (String line : StringUtil.splitByLines(filter.apply(myCommunication.command, response))) {
                processResponse(line);
              }
            }
            else {
              processResponse(response);
            }
          }

          // The buffer is rebuilt only when a line was consumed, leaving the unfinished tail in
          // it.
          if (changed) {
            myBuffer = new StringBuilder(content);
          }
        }
        else {
          if (CidrDebuggerLog.LOG.isDebugEnabled()) {
            CidrDebuggerLog.LOG.debug("<" + text);
          }

          // Non-stdout text is logged, and only stderr reaches the debugger console.
          if (ProcessOutputType.isStderr(outputType)) {
            handleDebuggerOutput(text, outputType);
          }
        }
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        CidrDebuggerLog.LOG.info("Debugger exited with code " + event.getExitCode());
        CidrDebuggerLog.LOG.debug("<[terminated]");

        // Cleanup runs first, so waiting commands fail with ExecutionFinishedException before the
        // exit is reported.
        cleanupOnTermination();
        handleExited(event.getExitCode());
      }
    });

    OutputStream input = myProcessHandler.getProcessInput();
    Charset charset = myProcessHandler.getCharset();
    assert input != null;
    assert charset != null;
    // Commands are written in the process handler's charset through this writer.
    mySink = new OutputStreamWriter(input, charset);

    // No request exists yet, but GDB will print a startup prompt. Taking the semaphore now makes
    // the first real request wait in sendRequestOrSpecialCommunication until that "(gdb)" line
    // raises it.
    myCommandSemaphore.down();
    executeCommandNoUserException((VoidCommand) () -> {
      handlePrompt();
      CidrDebuggerLog.LOG.info("Debugger started");
    });
  }

  @Override
  public boolean supportsWatchpointLifetime() {
    return true;
  }

  @Override
  public @NotNull Language getConsoleLanguage() {
    return GDBLanguage.INSTANCE;
  }

  @Override
  public @NotNull BaseProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  @Nullable
  @Override
  public OutputStream getProcessInput() {
    return myProcessInputProxy;
  }

  @Override
  public void removeWatchpoint(List<Integer> ids) throws ExecutionException, DebuggerCommandException {
    removeCodepoints(ids);
  }

  @Override
  public void addSymbolsFile(File file, File module) {
  }

  @Override
  public boolean isInPromptMode() {
    return getPromptLevel() > 0;
  }

  @Override
  public String getPromptText() {
    return "gdb";
  }

  @Override
  protected void setState(TargetState state) {
    super.setState(state);
    if (getState() == TargetState.SUSPENDED) {
      // On each transition to SUSPENDED, the var objects recorded so far are deleted on the
      // executor after any queued commands.
      executeAsyncCommand(new VoidCommand() {
        @Override
        public void run() {
          // delete var objects created while the target was suspended
          allocatedVariables.forEach(allocatedVariable -> doDeleteVar(allocatedVariable));
          // Cleared only after all deletions were sent; failures are logged by doDeleteVar and do
          // not stop the loop.
          allocatedVariables.clear();
        }
      });
    }
  }

  private void doDeleteVar(String varId) {
    try {
      // Errors are only logged, so one missing var object does not stop the rest of the batch.
      sendRequestAndWaitForDone("-var-delete %s", varId);
    }
    catch (ExecutionException | DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug(e);
    }
  }

  @Override
  public void setValuesFilteringEnabled(boolean enabled) {
  }

  private boolean isWindows() {
    return getHostMachine().getOSType() == OSType.WIN;
  }

  private boolean isMac() {
    return getHostMachine().getOSType() == OSType.MAC;
  }

  private boolean isUnix() {
    return !isWindows();
  }

  private boolean isMacOSSierra() {
    return !getHostMachine().isRemote() && SystemInfo.isMacOSSierra;
  }

  private boolean isLinux() {
    return getHostMachine().getOSType() == OSType.LINUX;
  }

  /**
   * Windows hosts always use INT. Otherwise the registry value is trimmed, upper-cased and
   * stripped of "SIG": " sigusr1 " becomes "USR1". A non-alphanumeric value or a missing key gives
   * STOP, and on a local host a name without a signal number falls back to INT.
   */
  private @NotNull String getInterruptSignalName() {
    if (isWindows()) return "INT";

    // Default to SIGSTOP
    String signalName;
    try {
      String signalNameFromRegistry = Registry.stringValue("cidr.debugger.gdb.interrupt.signal");
      signalName = StringUtil.trimStart(StringUtil.toUpperCase(signalNameFromRegistry.trim()), "SIG");
      if (!StringUtil.isLatinAlphanumeric(signalName)) {
        warnUser("Invalid interrupt signal name '" + signalNameFromRegistry + "'; falling back to SIGSTOP");
        signalName = "STOP";
      }
    }
    catch (MissingResourceException e) {
      signalName = "STOP";
    }

    // Signal numbers are checked only on a local host; for a remote host the name is kept as
    // configured.
    if (!getHostMachine().isRemote()) {
      if (UnixProcessManager.getSignalNumber(signalName) == -1) {
        warnUser("Unknown interrupt signal SIG" + signalName + "; falling back to SIGINT");
        signalName = "INT";
      }
    }

    return signalName;
  }

  @NotNull
  protected String shellQuote(@NotNull String s) {
    if (isWindows()) {
      return CommandLineUtil.escapeParameterOnWindows(s, false);
    }
    // Wraps in single quotes and turns each quote into '\'' (close, escaped quote, reopen): it's
    // becomes 'it'\''s'.
    return String.format("'%s'", s.replace("'", "'\\''"));
  }

  private void warnUser(@NotNull String message) {
    warnUser(message, null);
  }

  private void warnUser(@NotNull String message, @Nullable Throwable e) {
    message = message.trim();
    // Shows the message in the target console as system output and also logs it.
    handleTargetOutput(message + "\n\n", ProcessOutputTypes.SYSTEM);
    CidrDebuggerLog.LOG.warn(message, e);
  }

  /**
   * Setting defaults happens in one try block, so the first rejected setting skips the rest of
   * that block with a warning. Pretty-printer setup is a separate block that builds a single
   * Python script.
   */
  private void doSetUpGDB(boolean isRemoteTarget) throws ExecutionException {
    try {
      doSetMaxDescription(true);
      gdbSet("print repeats", 0);
      gdbSet("print object", true);
      gdbSet("print asm-demangle", true);

      gdbSet("python print-stack", "full");

      // On Mac step-mode is turned on here once; doSetStepMode then never sends it again.
      if (myEmulateStepMode) {
        gdbSet("step-mode", true);
      }

      gdbSet("backtrace past-main", true);

      if (isMac()) {
        gdbSet("backtrace past-entry", true);
      }

      // remote debugging requires MI in async mode
      doSetMIAsync(isRemoteTarget || Registry.is("cidr.debugger.gdb.forceMIAsync", false));

      // For local targets GDB stops on the interrupt signal and does not pass it on to the
      // program, so the signal acts only as a break request.
      if (!isRemoteTarget) {
        sendSilentRequestAndWaitForDone("handle SIG%s stop nopass", myInterruptSignalName);
      }
    }
    catch (DebuggerCommandException e) {
      warnUser("Cannot configure GDB defaults: " + e.getMessage(), e);
    }

    try {
      // Every setup script starts by disabling bytecode files, then inserts printersPath at the
      // front of sys.path when it is set.
      String script = "import sys; sys.dont_write_bytecode = True; ";

      // installing pretty printers
      String printersPath = myGdbCommandLine.getUserData(PRETTY_PRINTERS_PATH);
      // Printers are installed only when the command line carries a printers path.
      if (printersPath != null) {
        // include the printers directory into the module search path
        script += "sys.path.insert(0, " + stringify(toEnvPath(printersPath)) + "); ";

        script += "from default.printers import register_default_printers; register_default_printers(None); ";

        // The bundled STL printers are registered only when they are enabled and GDB does not
        // already report libstdc++-v6 printers, which avoids registering them twice.
        if (myGdbCommandLine.getUserData(ENABLE_STL_PRETTY_PRINTERS) == Boolean.TRUE) {
          Response response = sendSilentRequestAndWaitForDone("info pretty-printer");
          boolean hasSTLprinters = response.getOutput().contains("libstdc++-v6");
          if (!hasSTLprinters) {
            script += "from default.libstdcxx_printers import patch_libstdcxx_printers_module; patch_libstdcxx_printers_module(); ";
            script += "from libstdcxx.v6.printers import register_libstdcxx_printers; register_libstdcxx_printers(None); ";
          }
        }

        // The script is sent in one Python command, and MI pretty printing is enabled only after
        // it succeeded.
        sendSilentRequestAndWaitForDone("python %s", script);
        sendRequestAndWaitForDone("-enable-pretty-printing");
      }
    }
    catch (GDBCommandException e) {
      // Only GDB errors are downgraded to a warning with GDB's output attached; other execution
      // failures propagate.
      warnUser("Error during pretty printers setup: " + e.getMessage() + "\n\n" +
               "Some features and performance optimizations will not be available.\n\n" +
               e.getResponse().getOutput(),
               e);
    }
  }

  /**
   * Returns without a command when the value is unchanged. With emulated step-mode only the flag
   * changes, since GDB's setting stays on from setup.
   */
  private void doSetStepMode(boolean enabled) throws ExecutionException, DebuggerCommandException {
    if (myStepMode == enabled) {
      return;
    }

    if (!myEmulateStepMode) {
      gdbSet("step-mode", enabled);
    }
    myStepMode = enabled;
  }

  private void doSetMIAsync(boolean enabled) throws ExecutionException, DebuggerCommandException {
    try {
      // GDB versions that reject mi-async get target-async instead; if that fails too the
      // exception propagates and myMIAsyncMode keeps its old value.
      gdbSet("mi-async", enabled);
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.warn("Can't enable 'mi-async' mode (too old GDB?); falling back to 'target-async'");
      gdbSet("target-async", enabled);
    }
    myMIAsyncMode = enabled;
  }

  private void doSetMaxDescription(boolean enabled) throws ExecutionException, DebuggerCommandException {
    // Sets print elements to 1000 when enabled and 0 when disabled; getDescription treats 1000 as
    // the default limit.
    gdbSet("print elements", enabled ? 1000 : 0);
  }
  
  protected void gdbSet(@NotNull String setting, boolean enabled) throws ExecutionException, DebuggerCommandException {
    gdbSet(setting, enabled ? "on" : "off");
  }

  protected void gdbSet(@NotNull String setting, int value) throws ExecutionException, DebuggerCommandException {
    gdbSet(setting, String.valueOf(value));
  }

  /**
   * A null value sends "unset <setting>", as used for "env ARGV0". A command containing a line
   * break is wrapped by createMI2Command into one quoted line, and it is passed through "%s" so a
   * '%' in the value is not read as a format directive.
   */
  protected void gdbSet(@NotNull String setting, @Nullable String value) throws ExecutionException, DebuggerCommandException {
    String command = value != null
                     ? String.format("-gdb-set %s %s", setting, value)
                     : String.format("unset %s", setting);
    if (StringUtil.containsLineBreak(command)) {
      command = createMI2Command(command, -1, -1);
    }
    sendRequestAndWaitForDone("%s", command);
  }

  @NotNull
  protected GDBTuple gdbShow(@NotNull String setting) throws ExecutionException, DebuggerCommandException {
    return sendRequestAndWaitForDone("-gdb-show %s", setting).getResultList();
  }

  private int doAllocateInferior() throws ExecutionException, GDBCommandException {
    // Re-use the initial, empty inferior created by GDB if possible
    GDBTuple threadGroupsResult = sendRequestAndWaitForDone("-list-thread-groups").getResultList();

    // Reuses GDB's initial inferior only when it is the single thread group, is a process and has
    // no executable; otherwise a new inferior is added.
    @SuppressWarnings("unchecked")
    List<GDBTuple> groups = (List<GDBTuple>)(List)threadGroupsResult.getTupleOrEmpty("groups");
    if (groups.size() == 1) {
      GDBTuple threadGroup = groups.get(0);
      if (threadGroup.getRequiredString("type").equals("process") && threadGroup.getString("executable") == null) {
        return doSelectInferior(threadGroup.getRequiredString("id"), threadGroup);
      }
    }

    GDBTuple addInferiorResult = sendRequestAndWaitForDone("-add-inferior").getResultList();
    return doSelectInferior(addInferiorResult.getRequiredString("inferior"), addInferiorResult);
  }

  private int doSelectInferior(@NotNull String iIdString, @NotNull GDBTuple tuple) throws ExecutionException, GDBCommandException {
    int id;
    try {
      // Inferior ids carry a one-character prefix: "i2" becomes 2, and anything unparsable is
      // reported with the tuple.
      id = Integer.parseUnsignedInt(iIdString.substring(1));
    }
    catch (NumberFormatException e) {
      throw new ExecutionException("Malformed inferior id '" + iIdString + "' in tuple: " + tuple.get(0));
    }

    // Selects the inferior with the console "inferior N" command so that following commands apply
    // to it.
    sendSilentRequestAndWaitForDone("inferior %d", id);
    return id;
  }

  /**
   * Wraps a loading step so the inferior is allocated first. The combined command uses the loading
   * step's timeout, which for a LoadingCommand is the load timeout.
   */
  private @NotNull Command<Integer> loadInferiorCommand(@NotNull LoadingCommand loadingCommand) {
    return new Command<Integer>() {
      @Override
      public @NotNull Integer call() throws ExecutionException, DebuggerCommandException {
        int inferiorId = doAllocateInferior();
        loadingCommand.call();
        return inferiorId;
      }

      @Override
      public long getTimeout() {
        return loadingCommand.getTimeout();
      }
    };
  }

  @Override
  public @NotNull Inferior loadForLaunch(@NotNull Installer installer, @Nullable String architecture) throws ExecutionException {
    // The target is installed on the calling thread before any GDB command, and its command line
    // is kept for launch.
    GeneralCommandLine targetCommandLine = installer.install();

    if (isMac()) {
      // Indirect symbols are loaded on Mac hosts so that stepping can pass through their stubs.
      tryLoadIndirectSymbols(targetCommandLine);
    }

    int inferiorId = executeCommandNoUserException(loadInferiorCommand(() -> {
      doSetUpGDB(false);
      doLoadExecutable(installer.getExecutableFile());
    }));

    // Nothing runs yet: start launches the program, detach leaves it running, and destroy kills
    // it.
    return new Inferior(inferiorId) {
      @Override
      protected long startImpl() throws ExecutionException {
        return launch(targetCommandLine);
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        detach(false);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  @Override
  public @NotNull Inferior loadForAttach(@NotNull String name, boolean wait) throws ExecutionException {
    throw new ExecutionException("Attaching by name is not implemented for GDB");
  }

  @Override
  public @NotNull Inferior loadForAttach(int pid) throws ExecutionException {
    // On Mac hosts attaching fails before any GDB command is sent.
    if (isMac()) throw new ExecutionException("Attaching is unsupported for GDB on OS X");

    int inferiorId = executeCommandNoUserException(loadInferiorCommand(() -> doSetUpGDB(false)));
    return new Inferior(inferiorId) {
      @Override
      protected long startImpl() throws ExecutionException {
        attachTo(pid);
        return pid;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        detach(false);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  public @NotNull Inferior loadForRemote(@NotNull String connectionString,
                                         @Nullable File symbolFile,
                                         @Nullable File sysroot,
                                         @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    return loadForRemote(connectionString, symbolFile, sysroot, pathMappings, Collections.emptyList());
  }

  /**
   * @param connectionString Connection string as passed to "-target-select remote" command
   * @param symbolFile Symbol file passed via "-file-exec-and-symbols" command
   * @param sysroot Sysroot for resolving shared library symbols
   * @param pathMappings Mappings from target-specific paths to their local counterparts
   * @param additionalCommands Commands sent after connecting to the target
   */
  public @NotNull Inferior loadForRemote(@NotNull String connectionString,
                                         @Nullable File symbolFile,
                                         @Nullable File sysroot,
                                         @NotNull List<PathMapping> pathMappings,
                                         @NotNull List<String> additionalCommands)
    throws ExecutionException {
    // Remote targets set GDB up with async MI, then load symbols, sysroot and path mappings, each
    // failure rewrapped with what was being configured.
    int inferiorId = executeCommandNoUserException(loadInferiorCommand(() -> {
      doSetUpGDB(true);
      if (symbolFile != null) {
        try {
          doLoadExecutable(symbolFile);
        }
        catch (DebuggerCommandException e) {
          throw new DebuggerCommandException("Cannot load symbol file: " + e.getMessage(), e);
        }
      }

      if (sysroot != null) {
        try {
          gdbSet("sysroot", sysroot.getPath());
        }
        catch (DebuggerCommandException e) {
          throw new DebuggerCommandException("Cannot set sysroot: " + e.getMessage(), e);
        }
      }

      for (PathMapping each : pathMappings) {
        String f = FileUtil.toSystemIndependentName(each.from);
        String t = FileUtil.toSystemIndependentName(each.to);
        try {
          sendRequestAndWaitForDone("-gdb-set substitute-path %s %s", stringify(f), stringify(t));

          // When converting the mapped path to the environment's form changes it, a second
          // substitution from that form is added, so both spellings map to the same local path.
          String envFrom = toEnvPath(f);
          if (!f.equals(envFrom)) {
            sendRequestAndWaitForDone("-gdb-set substitute-path %s %s", stringify(envFrom), stringify(t));
          }
        }
        catch (DebuggerCommandException e) {
          throw new DebuggerCommandException("Cannot set path mapping: " + e.getMessage(), e);
        }
      }
    }));

    return new Inferior(inferiorId) {
      @Override
      protected long startImpl() throws ExecutionException {
        // A remote target has no pid here, so start reports 0.
        connectTo(connectionString, additionalCommands);
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        detach(true);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  private void tryLoadIndirectSymbols(@NotNull GeneralCommandLine line) {
    try {
      myIndirectSymbols = MacOSDebugSymbols.load(line);
    }
    catch (IOException e) {
      warnUser("Cannot create and read debug symbols: " + ExceptionUtil.getMessage(e), e);
    }
  }

  private void doLoadExecutable(@NotNull File file) throws ExecutionException, DebuggerCommandException {
    // GDB receives the environment form of the path, and the loaded module is reported with the
    // same string.
    String path = toEnvPath(file.getPath());

    sendRequestAndWaitForDone("-file-exec-and-symbols %s", stringify(FileUtil.toSystemIndependentName(path)));
    handleModulesLoaded(Collections.singletonList(new LLModule(path)));
  }

  private int launch(@NotNull GeneralCommandLine targetCommandLine) throws ExecutionException {
    // Launch steps run in order: charset, working directory, environment, stdin, output
    // redirection, winbreak selection, arguments, then -exec-run. The returned pid comes from the
    // thread-group-started notification that is expected before the run result.
    return executeCommandNoUserException((LaunchCommand)() -> {
      printTargetCommandLine(targetCommandLine);

      Charset charset = targetCommandLine.getCharset();

      List<String> charsetNames = new ArrayList<>();
      charsetNames.add(charset.name());
      charsetNames.addAll(ContainerUtil.sorted(charset.aliases()));

      // Tries the charset's canonical name, then its aliases in sorted order; the first name GDB
      // accepts wins, and if none is accepted only warnings are logged.
      for (String charsetName : charsetNames) {
        try {
          gdbSet("charset", charsetName);
          break;
        }
        catch (DebuggerCommandException e) {
          CidrDebuggerLog.LOG.warn(e.getMessage());
        }
      }

      File workDirectory = targetCommandLine.getWorkDirectory();
      if (workDirectory != null) {
        sendRequestAndWaitForDone("-environment-cd %s", stringify(toEnvPath(workDirectory.getPath())));
      }

      Map<String, String> gdbEnv = myGdbCommandLine.getEffectiveEnvironment();

      doPrepareInferiorEnv(targetCommandLine, gdbEnv);

      // On a local macOS Sierra host this workaround, enabled through the registry by default,
      // turns off startup through a shell, which also leaves the arguments unquoted.
      boolean useStartupWithShellWorkaroundOnSierra =
        isMacOSSierra() && Registry.is("cidr.debugger.gdb.workaround.macOS.startupWithShell", true);

      Request execRunRequest = buildRequest("-exec-run");

      String params = getInferiorArgs(targetCommandLine.getParametersList(),
                                      // Inferior args must not be quoted if startup-with-shell workaround is enabled
                                      !useStartupWithShellWorkaroundOnSierra,
                                      isWindowsIoRedirectionEnabled());

      // stdin redirection
      try {
        if (!isWindows() && !getHostMachine().isRemote()) {
          Pty pty = new Pty(true);
          // A new pty's slave becomes the program's terminal, and writes to getProcessInput go to
          // the pty.
          sendRequestAndWaitForDone("-inferior-tty-set %s", stringify(pty.getSlaveName()));
          myProcessInput = pty.getOutputStream();
        }
        else if (getHostMachine().isRemote()) {
          // A remote host gets a named pipe appended as " < pipe" to the arguments.
          NamedPipe pipe = getHostMachine().openNamedPipe();
          params += String.format(" < %s ", shellQuote(pipe.getName()));
          myProcessInput = pipe.getOutputStream();
        }
        else if (isWindowsIoRedirectionEnabled()) {
          // With Windows redirection the pipe redirection is put in front of the arguments.
          NamedPipe pipe = WinPipe.createOutboundPipe("stdin");
          params = String.format(" < %s ", shellQuote(pipe.getName())) + params;
          myProcessInput = pipe.getOutputStream();
        }
      }
      catch (IOException e) {
        // A failure here is logged and the launch continues without stdin redirection.
        CidrDebuggerLog.LOG.error(e);
      }

      if (myToRedirect) {
        // Windows without IO redirection gives the program its own console instead of redirecting
        // output.
        if (isWindows() && !isWindowsIoRedirectionEnabled()) {
          gdbSet("new-console", true);
        }
        else {
          ProcessOutputReaders readers = initReaders(getHostMachine(), targetCommandLine, !isWindows());

          // Redirections to the readers' output and error files, e.g. " 1> '/tmp/out' 2>
          // '/tmp/err' " on Unix.
          String redirectParams = String.format(" 1> %s 2> %s ", //NON-NLS
                                                shellQuote(toEnvPath(readers.getOutFileAbsolutePath())),
                                                shellQuote(toEnvPath(readers.getErrFileAbsolutePath())));

          String gdbShell = gdbEnv.getOrDefault("SHELL", "/bin/sh");
          // The shell GDB uses to start the program decides the redirection syntax; csh variants
          // are handled separately below.
          boolean isCsh = isUnix() && gdbShell.endsWith("csh");
          if (useStartupWithShellWorkaroundOnSierra) {
            gdbSet("startup-with-shell", false);

            // Without a shell the output is redirected by the inferior itself once one of these symbols is hit
            String[] symbolNames = new String[] {
              "main", "__cxx_global_var_init", "__libc_csu_init", "__static_initialization_and_destruction_0"
            };

            // Temporary breakpoints on early startup symbols; whichever is hit first triggers the
            // redirection inside the program.
            List<Integer> startBreakpointNumbers = new ArrayList<>(symbolNames.length);
            for (String symbolName : symbolNames) {
              startBreakpointNumbers.add(doInsertSymbolicBreakpoint(symbolName, null, true).getId());
            }

            // On the first of these hits, all of them are deleted and open/dup2 calls evaluated in
            // the stopped thread point stdout and stderr at the reader files. Returning false
            // keeps the driver from reporting the hit itself.
            ThreadPlan.BreakpointHit startThreadPlan = (stopPlace, breakpointNumber) -> {
              executeAsyncCommand((VoidCommand)() -> {
                sendSilentRequestAndWaitForDone("-break-delete %s", StringUtil.join(startBreakpointNumbers, " "));

                try {
                  sendSilentRequestAndWaitForDone("-data-evaluate-expression %s %s",
                                                  onThreadAndFrame(stopPlace),
                                                  stringify(createDupFdCall(toEnvPath(readers.getOutFileAbsolutePath()), 1)));

                  sendSilentRequestAndWaitForDone("-data-evaluate-expression %s %s",
                                                  onThreadAndFrame(stopPlace),
                                                  stringify(createDupFdCall(toEnvPath(readers.getErrFileAbsolutePath()), 2)));
                }
                catch (GDBCommandException e) {
                  warnUser("Unable to setup IO redirection: " + e.getMessage(), e);
                }

                // The program is resumed silently after the redirection. The stop is reported as a
                // breakpoint when it came from some other breakpoint or the resume failed.
                if (!startBreakpointNumbers.contains(breakpointNumber) || !doResumeInternal(false)) {
                  handleBreakpoint(stopPlace, breakpointNumber);
                }
              });

              return false;
            };

            // The plan is attached to the run request, and its running event is suppressed.
            execRunRequest = execRunRequest.withThreadPlan(startThreadPlan).suppressRunningEvent();

            // Without a shell the arguments are passed unquoted, so arguments containing
            // whitespace trigger a warning.
            if (ContainerUtil.find(targetCommandLine.getParametersList().getList(),
                                   parameter -> StringUtil.containsWhitespaces(parameter)) != null) {
              warnUser("'startup-with-shell' is turned off in order to make GDB run on macOS Sierra and higher.\n" +
                       "The program arguments might be passed incorrectly");
            }
          }
          else if (isWindows()) {
            // On Windows the redirections go in front of the arguments.
            params = redirectParams + params;
          }
          else if (!isCsh) {
            boolean isZsh = gdbShell.endsWith("zsh");
            String ARGV0 = "ARGV0";
            // Under zsh, ARGV0 is unset for the program when GDB's environment has it and the
            // target's own environment does not.
            if (isZsh && gdbEnv.containsKey(ARGV0) && !targetCommandLine.getEnvironment().containsKey(ARGV0)) {
              // unset ARGV0 if it was set
              gdbSet("env "+ARGV0, null);
            }

            params += redirectParams;
          }
          else {
            // csh cannot redirect stdout and stderr separately. If /bin/sh exists, the program is
            // wrapped in a sh exec with the redirections; otherwise ">&!" sends both streams to
            // the output file.
            if (isBourneShellAvailable()) {
              doWrapExec(getShellCommandLineString("exec \"$@\" " + redirectParams));
            }
            else {
              params += String.format(" >&! %s", shellQuote(toEnvPath(readers.getOutFileAbsolutePath())));

              warnUser(gdbShell + " doesn't support separate IO redirection.\nThe output will appear without stderr coloring");
            }
          }
        }
      }

      // Runs after the executable is loaded and before the run, since it inspects "info target"
      // for the architecture.
      doSelectWinbreakBinary();

      // The arguments are set last, after every redirection has been appended or prepended.
      gdbSet("args", params);

      try {
        execRunRequest.send().waitFor(done, running);
      }
      catch (GDBCommandException e) {
        // A program that terminates during startup on macOS Sierra gets its own exception type;
        // every other GDB error is rethrown unchanged.
        if (isMacOSSierra() && e.getMessage().startsWith("During startup program terminated with")) {
          throw new MacOSSierraDuringStartupProgramTerminatedException(e);
        }
        throw e;
      }

      Integer pid = myTargetPID;
      CidrDebuggerLog.LOG.assertTrue(pid != null);
      return pid;
    });
  }

  protected boolean isWindowsIoRedirectionEnabled() {
    return myWindowsIoRedirectionEnabled;
  }

  protected static @NotNull String createDupFdCall(@NotNull String path, int fd) {
    // The C expression is built with explicit function-pointer casts on open and dup2. For fd 1
    // the result reads ((int (*)(int, int))dup2)(((int (*)(const char *, int))open)(<quoted path>,
    // 1), 1), and the flags argument is formatted in octal.
    String open = "((int (*)(const char *, int))open)";
    String dup2 = "((int (*)(int, int))dup2)";

    String openCall = String.format("%s(%s, %o)", open, stringify(path), 1);
    return String.format("%s(%s, %d)", dup2, openCall, fd);
  }

  protected void doWrapExec(@NotNull String wrapper) throws ExecutionException, DebuggerCommandException {
    // An existing exec-wrapper is kept by appending it after the new one, so both wrappers run.
    String oldWrapper = gdbShow("exec-wrapper").getString("value");
    if (oldWrapper != null) {
      wrapper += " " + oldWrapper;
    }
    gdbSet("exec-wrapper", wrapper);
  }

  /**
   * Result of probing /bin/sh, computed once and shared by all drivers.
   */
  private static @Nullable Boolean ourShellAvailable;

  protected static boolean isBourneShellAvailable() throws ExecutionException {
    // Runs /bin/sh -c 'exit "$@"' with argument 0, which succeeds only when a working Bourne shell
    // is present.
    if (ourShellAvailable == null) {
      //noinspection SSBasedInspection
      ourShellAvailable = ExecUtil.execAndGetOutput(getShellWrapper("exit \"$@\" 1> /dev/null 2> /dev/null", "0"))
                                  .checkSuccess(CidrDebuggerLog.LOG);
    }
    return ourShellAvailable;
  }

  protected static @NotNull GeneralCommandLine getShellWrapper(@NotNull String command, @NotNull String... parameters) {
    return new GeneralCommandLine("/bin/sh", "-c", command, "--").withParameters(parameters);
  }

  protected @NotNull String getShellCommandLineString(@NotNull String command) {
    return getShellCommandLineString(getShellWrapper(command));
  }

  protected @NotNull String getShellCommandLineString(@NotNull GeneralCommandLine commandLine) {
    //noinspection SSBasedInspection
    List<String> commandLineList = commandLine.getCommandLineList(null);
    // Each element of the command line is shell-quoted and joined with spaces into one string.
    return commandLineList.stream().map(s -> shellQuote(s)).collect(Collectors.joining(" "));
  }

  protected @NotNull String getInferiorArgs(@NotNull ParametersList parametersList,
                                            boolean escapeParameters,
                                            boolean escapeForIORedirectionOnWindows) {
    // Starts as identity, so arguments are joined unchanged when escaping is off.
    Function<String, String> quoteFunction = parameter -> parameter;
    List<String> params = parametersList.getList();

    // Unix hosts shell-quote each argument; Windows hosts use standard escaping, or the
    // redirection-aware quoting when IO redirection is on.
    if (escapeParameters) {
      if (!isWindows()) {
        quoteFunction = parameter -> shellQuote(parameter);
      }
      else if (!escapeForIORedirectionOnWindows) {
        quoteFunction = parameter -> CommandLineUtil.escapeParameterOnWindows(parameter, false);
      }
      else {
        params = quoteParametersForIORedirectionOnWindows(params);
      }
    }

    return params.stream()
      .map(quoteFunction)
      .collect(Collectors.joining(" "));
  }

  private static @NotNull List<String> quoteParametersForIORedirectionOnWindows(@NotNull List<String> params) {
    // If parameter contains '<' or '>' characters outside of a quoted substring
    // then it needs to be additionally escaped using quotation marks.

    List<String> quotedParams = new ArrayList<>(params.size());

    // The in-quote flag is declared outside the loop, so its state carries from one parameter to
    // the next.
    boolean quote = false;
    for (String parameter : params) {
      String escapedParameter = CommandLineUtil.escapeParameterOnWindows(parameter, false);
      StringBuilder sb = new StringBuilder();

      boolean wildRedirection = false;
      char prev = 0;
      for (int i = 0; i < escapedParameter.length(); i++) {
        char ch = escapedParameter.charAt(i);
        if (ch == '"') {
          // A backslash-escaped quote gets one more backslash and does not toggle the quote state:
          // \" becomes \\".
          if (prev == '\\') {
            sb.append(prev); // backslash
          }
          else {
            quote = !quote;
          }
        }

        // A '<' or '>' outside any quotes would otherwise be read as a redirection by the shell
        // that starts the program.
        if ((ch == '<' || ch == '>') && !quote) {
          wildRedirection = true;
        }

        sb.append(ch);
        prev = ch;
      }

      // Such a parameter is wrapped in quotes, e.g. a>b becomes "a>b". If it already starts with a
      // quote, that quote is escaped instead.
      if (wildRedirection) {
        if (sb.charAt(0) == '"') {
          sb.insert(0, '\\');
        }
        else {
          sb.insert(0, '"');
          sb.append('"');
        }
      }

      quotedParams.add(sb.toString());
    }

    return quotedParams;
  }

  protected void doPrepareInferiorEnv(GeneralCommandLine targetCommandLine,
                                   Map<String, String> gdbEnv) throws ExecutionException, DebuggerCommandException {
    // When the target does not inherit the parent environment, GDB's inferior environment is
    // cleared and compared against an empty map, so every target variable is set.
    if (!targetCommandLine.isPassParentEnvironment()) {
      sendSilentRequestAndWaitForDone("unset env");
      gdbEnv = Collections.emptyMap();
    }

    Map<String, String> targetEnv = targetCommandLine.getEffectiveEnvironment();

    // Only entries that differ between the target and GDB environments are sent.
    for (Map.Entry<String, Couple<String>> entry : ContainerUtil.diff(targetEnv, gdbEnv).entrySet()) {
      // "set environment" does not understand line breaks in the name
      String key = StringUtil.escapeLineBreak(entry.getKey());
      // The first element of the pair is the target's value; a null value makes gdbSet send "unset
      // env <name>".
      String value = entry.getValue().first;
      gdbSet("env " + key, value);
    }

    if (isMac()) {
      // On Mac hosts a missing NSUnbufferedIO=YES only produces a warning.
      boolean unbufferedIO = "YES".equalsIgnoreCase(targetEnv.get("NSUnbufferedIO"));
      if (!unbufferedIO) {
        warnUser("NSUnbufferedIO is not set, output may be delayed");
      }
    }
  }

  protected void doSelectWinbreakBinary() throws ExecutionException, DebuggerCommandException {
    // A winbreak helper is needed only on Windows in synchronous MI mode, where interrupts are not
    // sent with -exec-interrupt.
    if (!isWindows() || myMIAsyncMode) return;

    String winBreakName = null;
    Pattern pattern = Pattern.compile(".+, file type (.+)\\.");
    Response response = sendSilentRequestAndWaitForDone("info target");

    String consoleOutput = response.getOutput();
    inLoop:
    for (String eachLine : StringUtil.splitByLines(consoleOutput)) {
      Matcher matcher = pattern.matcher(eachLine);
      if (!matcher.matches()) continue;

      String type = matcher.group(1);
      // The first line with a file type decides: an i386 to i986 style name selects the 32-bit
      // helper, "86_64" or "86-64" the 64-bit one, and any other type fails.
      if (type.matches(".*\\bi\\d86\\b.*")) {
        winBreakName = "winbreak32.exe";
      }
      else if (type.contains("86_64") || type.contains("86-64")) {
        winBreakName = "winbreak64.exe";
      }
      else {
        throw new ExecutionException("Cannot determine architecture of the target: " + type);
      }

      CidrDebuggerLog.LOG.debug("Winbreak selected: " + winBreakName + " for: " + type);
      break inLoop;
    }

    // No file-type line at all also fails, with the whole output in the message.
    if (winBreakName == null) {
      throw new ExecutionException("Cannot determine architecture of the target:\n" + consoleOutput);
    }

    File winBreakFile = CidrDebuggerPathManager.getWinbreakFile(winBreakName);
    if (!winBreakFile.exists()) {
      throw new ExecutionException("Cannot find " + winBreakFile.getPath());
    }

    myWinBreakPath = winBreakFile.getPath();
  }

  private void attachTo(int pid) throws ExecutionException {
    executeCommandNoUserException(new AttachConnectCommand() {
      @Override
      protected int attach() throws ExecutionException, DebuggerCommandException {
        // The running event of the attach is suppressed on Windows only; both done and running
        // results count as success.
        buildRequest("-target-attach %d", pid)
          .suppressRunningEvent(isWindows())
          .send()
          .waitFor(done, running);

        return pid;
      }

      @Override
      protected void whenAttached() {
        handleAttached(pid);
      }
    });
  }

  private void detach(boolean isRemoteTarget) throws ExecutionException {
    executeCommandNoUserException((VoidCommand) () -> {
      // The target is interrupted before detaching, so a running program is stopped first.
      doInterruptAndWait();

      // waitFor without types returns error records too, so the message can be sorted here: lost
      // or unsupported remote detach only warns, "not being run" is ignored, and anything else
      // throws.
      Response response = buildRequest("-target-detach").suppressTargetFinishedEvent().send().waitFor();
      String message = response.getGDBErrorMessage();

      if (message != null) {
        if (message.equals("Remote connection closed") ||
            message.matches("Remote communication error\\. *Target disconnected\\..*") ||
            message.equals("Remote doesn't know how to detach") ||
            message.equals("Can't detach process.")) {
          warnUser(message);
        }
        else if (!message.equals("The program is not being run.")) {
          throw new GDBCommandException(response, message);
        }
      }

      // The outcome is reported as a disconnect for remote targets and as a detach otherwise.
      if (isRemoteTarget) {
        handleDisconnected();
      }
      else {
        handleDetached();
      }
    });
  }

  private void connectTo(@NotNull String connectionString, @NotNull List<String> additionalCommands) throws ExecutionException {
    executeCommandNoUserException(new AttachConnectCommand() {
      @Override
      protected int attach() throws ExecutionException, DebuggerCommandException {
        // Only a "connected" result is accepted, and each additional command must answer done
        // before the next is sent.
        sendRequest("-target-select remote %s", connectionString)
          .waitFor(connected);

        for (String command : additionalCommands) {
          sendRequest("%s", command)
            .waitFor(done);
        }

        // A remote connection has no pid, so -1 is returned.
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
    // Tear-down interrupts are let through while GDB is terminating; other interrupts fail at that
    // point.
    throwIfTerminatedOrHasPendingErrors(tearDownRequest);

    Integer pid = myTargetPID;
    // Returns false when there is no pid or the target is not running; in async MI mode
    // -exec-interrupt is used, otherwise a signal.
    if (pid != null && getState() == TargetState.RUNNING) {
      if (myMIAsyncMode)
        return doInterruptAsync(tearDownRequest);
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
          .waitFor(done);

      return true;
    }
    catch (DebuggerCommandException e) {
      // A GDB error is only logged, and the interrupt counts as not done.
      CidrDebuggerLog.LOG.warn(e);
      return false;
    }
  }

  protected void doInterruptWithSignal(int pid, boolean tearDownRequest) throws ExecutionException {
    // The signal path also goes through the command semaphore and is recorded as the last command,
    // although nothing is written to GDB.
    sendRequestOrSpecialCommunication("interrupt", tearDownRequest, () -> {
      if (CidrDebuggerLog.LOG.isDebugEnabled()) {
        CidrDebuggerLog.LOG.debug(">interrupt");
      }

      if (isWindows()) {
        doInterruptWinBreak(pid);
      }
      else {
        doInterruptUnixSignal(pid);
      }
    });
  }

  /**
   * Runs the selected helper with the pid. On a non-zero exit the text after each "ERROR: " in
   * stderr forms the message: "ERROR: access denied" gives "access denied".
   */
  private void doInterruptWinBreak(int pid) throws ExecutionException {
    CidrDebuggerLog.LOG.debug(">Sending interrupt signal using 'winbreak'");

    if (myWinBreakPath == null) {
      throw new ExecutionException("winbreak was not selected");
    }

    //noinspection SSBasedInspection
    ProcessOutput output = ExecUtil.execAndGetOutput(new GeneralCommandLine(myWinBreakPath, Integer.toString(pid)));
    String stderr = output.getStderr();
    CidrDebuggerLog.LOG.debug(stderr);

    int exitCode = output.getExitCode();
    if (exitCode != 0) {
      CidrDebuggerLog.LOG.debug("winbreak failed with exit code " + exitCode);

      try (Scanner scanner = new Scanner(stderr)) {
        StringBuilder errorMessage = new StringBuilder();
        while (scanner.hasNext()) {
          if (scanner.findInLine("ERROR: (.*)") != null) {
            MatchResult result = scanner.match();
            if (errorMessage.length() > 0) {
              errorMessage.append('\n');
            }
            errorMessage.append(result.group(1));
          }
          scanner.nextLine();
        }
        throw new ExecutionException(errorMessage.toString());
      }
    }
  }

  private void doInterruptUnixSignal(int pid) throws ExecutionException {
    String signalDisplayName = "SIG" + myInterruptSignalName;
    String signalCommand = "Sending " + signalDisplayName + " to " + pid;
    CidrDebuggerLog.LOG.debug(">" + signalCommand);
    // The host machine sends the configured signal; a result of -1 means it could not be sent.
    int err = getHostMachine().sendSignal(pid, myInterruptSignalName);
    if (err == -1) {
      throw new ExecutionException("Couldn't send " + signalDisplayName + " to " + pid);
    }
  }

  private boolean doInterruptAndWait() throws ExecutionException {
    return doInterruptAndWait(false);
  }

  private boolean doInterruptAndWait(boolean tearDownRequest) throws ExecutionException {
    // The stop semaphore is lowered before interrupting, so the stop record's tryUp in
    // doProcessAsyncRecord marks the stop for this waiter.
    myStopSemaphore.down();
    try {
      if (!doInterrupt(tearDownRequest)) {
        return false;
      }

      if (tearDownRequest) {
        // A tear-down interrupt must see the stop within 1500 ms, otherwise exit fails. After that
        // the wait continues without a limit.
        if (!waitForSemaphore(myStopSemaphore, 1500)) {
          throw new ExecutionException("Couldn't interrupt GDB to request exit");
        }
      }

      waitForSemaphore(myStopSemaphore);

      // Tells the caller whether the stop was caused by the interrupt, which decides whether it
      // resumes the target afterwards.
      return myIsInterruptedStop;
    }
    finally {
      // Raised again in every case, so a failed interrupt never leaves the semaphore lowered for
      // later waits.
      myStopSemaphore.up();
    }
  }

  public @NotNull String[] listVarObjects() throws ExecutionException, DebuggerCommandException {
    return executeCommand(new SuspendedCommand<String[]>() {
      @Override
      public String[] call() throws ExecutionException, DebuggerCommandException {
        // Lists the names in the changelist that -var-update reports for all var objects, without
        // values.
        Response response = sendRequestAndWaitForDone("-var-update 0 *");

        GDBTuple changelist = Objects.requireNonNull(response.getResultList().getTuple("changelist")); // NON-NLS
        return changelist.stream().map(t -> ((GDBTuple)t).getString("name")).toArray(String[]::new); // NON-NLS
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
    // Resuming before the target is set up is refused by returning false.
    if (getState() == TargetState.NOT_READY) {
      return false;
    }

    return doResumeInternal(suppressRunningEvent);
  }

  private boolean doResumeInternal(boolean suppressRunningEvent) throws ExecutionException, GDBCommandException {
    try {
      // Continues on the thread and frame of the last stop; a program that is not being run yields
      // false instead of an error.
      buildRequest("-exec-continue %s", onStoppedThreadAndFrame())
        .suppressRunningEvent(suppressRunningEvent)
        .send()
        .waitFor(running);

      return true;
    }
    catch (GDBCommandException e) {
      if (messageContains(e, "The program is not being run.")) {
        return false;
      }
      throw e;
    }
  }

  private boolean getInstructionMode(@Nullable Boolean stepByInstruction) {
    StopPlace stopPlace = myStopPlace;
    // Instruction stepping is chosen when asked for explicitly. Otherwise it is chosen only when
    // the current frame has no debug info; an explicit FALSE on such a frame is logged as an error
    // and overridden.
    boolean frameHasNoDebugInfo = stopPlace != null && !stopPlace.frame.hasDebugInfo();

    if (stepByInstruction != Boolean.TRUE) {
      if (frameHasNoDebugInfo && stepByInstruction == Boolean.FALSE) {
        CidrDebuggerLog.LOG.error("Attempt to line-step through function with no source line information; forcing instruction stepping mode");
      }

      stepByInstruction = frameHasNoDebugInfo;
    }

    return stepByInstruction;
  }

  @Override
  public void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, @Nullable Boolean stepByInstruction) throws ExecutionException {
    executeCommandNoUserException((VoidCommand)() -> {
      boolean instructionMode = getInstructionMode(stepByInstruction);

      if (!instructionMode) {
        // Step-mode affects only line stepping: on, GDB steps into functions without line info.
        doSetStepMode(forceStepIntoFramesWithNoDebugInfo);
      }

      buildRequest("-exec-step%s %s", withInstructionMode(instructionMode), onStoppedThreadAndFrame())
        .onSteppingFinished(stopPlace -> {
          // After a line step lands in a frame without debug info (and forcing is off), Mac
          // indirect stubs are stepped through again and other frames are left with repeated
          // -exec-next. Returning false hides the intermediate stop.
          if (!instructionMode && !forceStepIntoFramesWithNoDebugInfo && !stopPlace.frame.hasDebugInfo()) {
            // step further through indirect symbol stubs
            if (isMac() && isIndirectSymbolFrame(stopPlace.frame)) {
              executeAsyncCommand(() -> sendSilentRequest("-exec-step %s", onStoppedThreadAndFrame()));
              return false;
            }
            return asyncStepOutUntilFrameWithDebugInfo(stopPlace);
          }
          return true;
        })
        .send()
        .waitFor(done, running);
    });
  }

  @Override
  public void stepOver(@Nullable Boolean stepByInstruction) throws ExecutionException {
    executeCommandNoUserException(((VoidCommand)() -> {
      boolean instructionMode = getInstructionMode(stepByInstruction);

      if (!instructionMode) {
        doSetStepMode(false);
      }

      // A line step-over that ends in a frame without debug info continues with -exec-next until a
      // frame with debug info is reached.
      buildRequest("-exec-next%s %s", withInstructionMode(instructionMode), onStoppedThreadAndFrame()).
        onSteppingFinished(instructionMode ? null : this::asyncStepOutUntilFrameWithDebugInfo).
        send().
        waitFor(done, running);
    }));
  }

  @Override
  public void stepOut() throws ExecutionException {
    executeCommandNoUserException(((VoidCommand)() -> {
      boolean instructionMode = getInstructionMode(null);
      // step-mode is reset before finishing the function, whatever stepping mode was computed.
      doSetStepMode(false);

      buildRequest("-exec-finish %s", onStoppedThreadAndFrame()).
        onSteppingFinished(instructionMode ? null : this::asyncStepOutUntilFrameWithDebugInfo).
        send().
        waitFor(done, running);
    }));
  }

  private boolean asyncStepOutUntilFrameWithDebugInfo(@NotNull StopPlace stopPlace) {
    // Returns whether this stop should be reported. If not, a silent -exec-next with the same plan
    // is queued, so the stepping repeats until a frame with debug info appears.
    boolean shouldStop = stopPlace.frame.hasDebugInfo();
    if (!shouldStop) {
      executeAsyncCommand(() -> buildRequest("-exec-next %s", onStoppedThreadAndFrame()).
        suppressAll().
        onSteppingFinished(this::asyncStepOutUntilFrameWithDebugInfo).
        send());
    }
    return shouldStop;
  }

  @Override
  public void runTo(@NotNull String path, int line) throws ExecutionException {
    runTo(atSourceLine(toEnvPath(path), line));
  }

  @Override
  public void runTo(@NotNull Address address) throws ExecutionException {
    runTo(atAddress(address));
  }

  protected void runTo(@NotNull String location) throws ExecutionException {
    executeCommandNoUserException(() -> {
      // Uses the console "advance" command on the stopped thread and frame; both done and running
      // results are accepted.
      String command = String.format("advance %s", location);
      String consoleCommand = createConsoleCommand(command, myStopPlace);

      return sendRequestAndWaitForRunning("%s", consoleCommand);
    });
  }

  private boolean abort() throws ExecutionException {
    return executeCommandNoUserException(() -> {
      // Killing before the target is set up returns false.
      if (getState() == TargetState.NOT_READY) {
        return false;
      }

      doInterruptAndWait();

      try {
        // The program is stopped first and then killed; "The program is not being run." means
        // there was nothing to kill.
        sendSilentRequest("kill").waitFor(done);
      }
      catch (GDBCommandException e) {
        if ("The program is not being run.".equals(e.getMessage())) {
          return false;
        }

        throw e;
      }

      return true;
    });
  }

  @Override
  protected boolean doExit() throws ExecutionException {
    return executeCommandNoUserException((DestroyCommand)() -> {
      // Inside a multiline prompt the exit command is not sent, and false is returned.
      boolean sendGdbExit = !isInPromptMode();

      if (sendGdbExit) {
        try {
          // ExecutionFinishedException while interrupting means the target or GDB already ended,
          // which is fine before exiting.
          doInterruptAndWait(true);
        }
        catch (ExecutionFinishedException ignored) {
        }

        // The exit request is sent without waiting for a result.
        buildRequest("-gdb-exit").tearDownRequest(true).send();
      }

      return sendGdbExit;
    });
  }

  @Override
  public @NotNull LLWatchpoint addWatchpoint(long threadId,
                                             int frameIndex,
                                             LLValue value,
                                             String expr,
                                             LLWatchpoint.Lifetime lifetime,
                                             LLWatchpoint.AccessType accessType) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      if (getState() == TargetState.RUNNING) {
        throw new ExecutionException("Cannot set watchpoint while program is running");
      }

      // A persistent watchpoint watches the address of the expression instead of the expression.
      String watchpointExpression = doGetWatchpointExpression(threadId, frameIndex, lifetime, expr);
      Response response = sendRequestAndWaitForDone("-break-watch %s %s", accessType.getParamString(), stringify(watchpointExpression));
      return readWatchpoint(response.getResultList(), accessType);
    });
  }

  private @NotNull String doGetWatchpointExpression(long threadId,
                                                    int frameIndex,
                                                    LLWatchpoint.Lifetime lifetime,
                                                    String expression) throws ExecutionException, DebuggerCommandException {
    // Evaluates &(expr) in the given frame and watches *<address>: for "x" with address value
    // 0x7ffe10 the watched expression is "*0x7ffe10". An empty value means no address, and the
    // watchpoint is refused.
    if (lifetime == LLWatchpoint.Lifetime.PERSISTENT) {
      // watch the memory at the expression's address instead of the expression itself
      LLValue evaluated = doEvaluate(threadId, frameIndex, "&(" + expression + ")", null);
      String value = doLoadVariable(evaluated).data.getValue();
      if (value.isEmpty()) {
        throw new DebuggerCommandException(CANNOT_SET_WATCHPOINT_FOR_EXPRESSION);
      }

      expression = "*" + value;
    }
    return expression;
  }

  private static LLWatchpoint readWatchpoint(GDBTuple resultList, LLWatchpoint.AccessType accessType)
    throws ExecutionException {
    // The result tuple's key depends on the access type; the watchpoint number and expression are
    // read from it.
    GDBTuple tuple = resultList.getRequiredTuple(accessType.getTupleKey());
    return new LLWatchpoint(tuple.getRequiredInt("number"), tuple.getRequiredString("exp"));
  }

  @Override
  public @NotNull LLBreakpoint addBreakpoint(String path, int line, @Nullable String condition) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      // A running target is interrupted for the insert and resumed afterwards with its running
      // event suppressed, even when the insert fails.
      boolean interrupted = doInterruptAndWait();
      try {
        return doInsertBreakpoint(atSourceLine(toEnvPath(path), line), condition);
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
  }

  public String interruptAndExecuteConsole(@NotNull String command) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      // Same pattern as addBreakpoint: the console command runs silently while the target is
      // stopped, and its console output is returned.
      boolean interrupted = doInterruptAndWait();
      try {
        String miCommand = createConsoleCommand(command);
        return sendSilentRequestAndWaitForDone("%s", miCommand).getOutput();
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
  }

  private @NotNull LLBreakpoint doInsertBreakpoint(@NotNull String location,
                                                   @Nullable String condition) throws ExecutionException, DebuggerCommandException {
    GDBTuple resultList = doGdbBreakInsert(location, condition, false);
    return readBreakpoint(resultList);
  }

  private @NotNull GDBTuple doGdbBreakInsert(@NotNull String location,
                                             @Nullable String condition,
                                             boolean temporary) throws ExecutionException, GDBCommandException {
    // -f lets GDB create a pending breakpoint when the location cannot be resolved yet; empty
    // option strings only add spaces.
    return sendRequestAndWaitForDone("-break-insert -f %s %s %s",
                                     temporary ? "-t" : "",
                                     withCondition(condition),
                                     location).getResultList();
  }

  @Override
  public @NotNull LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint)
    throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> doInsertSymbolicBreakpoint(symBreakpoint.getPattern(), symBreakpoint.getCondition(), false));
  }

  private @NotNull LLSymbolicBreakpoint doInsertSymbolicBreakpoint(@NotNull String function,
                                                                   @Nullable String condition,
                                                                   boolean temporary) throws ExecutionException, DebuggerCommandException {
    GDBTuple bkpt = doGdbBreakInsert(atFunction(function), condition, temporary).getRequiredTuple("bkpt");
    int number = bkpt.getRequiredInt("number");

    return new LLSymbolicBreakpoint(number);
  }

  @Override
  public void removeCodepoints(@NotNull Collection<Integer> ids) throws ExecutionException, DebuggerCommandException {
    executeCommand((VoidCommand)() -> {
      boolean interrupted = doInterruptAndWait();

      try {
        for (Integer each : ids) {
          sendRequestAndWaitForDone("-break-delete %d", each);
        }
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
  }

  private static @NotNull Pair<Location, Boolean> readBreakpointLocation(@NotNull GDBTuple info) {
    String addr = info.getString("addr"); // NON-NLS

    // A pending breakpoint has "<PENDING>" as its address. Its location falls back to the
    // "pending" field when fullname and line are missing.
    boolean pending = "<PENDING>".equals(addr);

    GDBTuple.Location location = info.getLocation("fullname", "line");
    if (location == null && pending) {
      location = info.getLocation("pending");
    }

    return Pair.create(location, pending);
  }

  private static @NotNull LLBreakpoint readBreakpoint(@NotNull GDBTuple info) throws ExecutionException, DebuggerCommandException {
    Pair<GDBTuple, List<GDBTuple>> breakpointWithLocations = info.getWithSuccessors("bkpt", GDBTuple.class);

    GDBTuple breakpointTuple = breakpointWithLocations.first;
    List<GDBTuple> multipleLocationTuples = breakpointWithLocations.second;

    if (breakpointTuple == null) throw new DebuggerCommandException("No code at this line");

    int number = breakpointTuple.getRequiredInt("number");
    String addr = breakpointTuple.getString("addr");
    // A breakpoint with several locations has address "<MULTIPLE>" followed by one tuple per
    // location; each tuple with a resolvable location contributes its own number, e.g. "2.1" and
    // "2.2".
    boolean multipleLocations = "<MULTIPLE>".equals(addr) && !multipleLocationTuples.isEmpty();

    List<LLBreakpointLocation> locations = null;
    if (multipleLocations) {
      locations = new SmartList<>();

      for (GDBTuple locTuple : multipleLocationTuples) {
        Pair<Location, Boolean> locationInfo = readBreakpointLocation(locTuple);
        Location loc = locationInfo.first;
        boolean pending = locationInfo.second;
        if (loc != null) {
          String locId = locTuple.getRequiredString("number"); // NON-NLS
          locations.add(new LLBreakpointLocation(locId, loc.path, loc.line, !pending));
        }
      }

      // No resolvable location gives a null list, not an empty one.
      if (locations.isEmpty()) locations = null;
    }
    else {
      Pair<Location, Boolean> locationInfo = readBreakpointLocation(breakpointTuple);
      Location loc = locationInfo.first;
      boolean pending = locationInfo.second;
      if (loc != null) {
        // A single-location breakpoint gets the synthetic id "<number>.1".
        String locId = number + ".1";
        locations = Collections.singletonList(new LLBreakpointLocation(locId, loc.path, loc.line, !pending));
      }
    }

    Location originalLocation = breakpointTuple.getLocation("original-location"); // NON-NLS
    String origFilePath = originalLocation == null ? "<address>" : originalLocation.path;
    int origLine = originalLocation == null ? 0 : originalLocation.line;
    String condition = breakpointTuple.getString("cond"); // NON-NLS

    return new LLBreakpoint(number, origFilePath, origLine, condition, locations);
  }

  private @NotNull StopPlace doReadStopPlace(@NotNull GDBTuple stopTuple) throws ExecutionException {
    long threadId = stopTuple.getRequiredInt("thread-id");
    LLThread thread = new LLThread(threadId, "STOPPED", null); // NON-NLS
    GDBTuple frameTuple = stopTuple.getRequiredTupleOrThrow("frame", () -> new ExecutionException("Cannot read stop place: " + stopTuple));
    // Stop records describe the top frame, so the frame is read as level 0.
    LLFrame frame = doReadFrame(0, frameTuple);

    return new StopPlace(thread, frame);
  }

  @Override
  public @NotNull List<LLThread> getThreads() throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<List>)this::doGetThreads);
  }

  private @NotNull List<LLThread> doGetThreads() throws ExecutionException, DebuggerCommandException {
    Response response = sendRequestAndWaitForDone("-thread-info");
    @SuppressWarnings("unchecked")
    List<GDBTuple> threads = (List<GDBTuple>)(List)response.getResultList().getRequiredTuple("threads");
    List<LLThread> result = new ArrayList<>(threads.size());

    for (GDBTuple each : threads) {
      int id = each.getRequiredInt("id");
      String name = each.getString("name"); // NON-NLS

      String state = each.getRequiredString("state"); // NON-NLS

      // Thread states are upper-cased, e.g. "stopped" becomes "STOPPED", and the list is sorted by
      // id below.
      result.add(new LLThread(id, StringUtil.toUpperCase(state), null, name));
    }

    Collections.sort(result, Comparator.comparingLong(LLThread::getId));
    return result;
  }

  @Override
  public @NotNull ResultList<LLFrame> getFrames(long threadId, int from, int count, boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> doGetFrames(threadId, from, count, untilFirstLineWithCode));
  }

  private @NotNull ResultList<LLFrame> doGetFrames(long threadId, int from, int count, boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    // Both bounds of -stack-list-frames are inclusive, so up to count+1 frames come back: from 0
    // with count 20 asks for levels 0..20. waitFor without types lets error records through.
    Response response = sendRequest("-stack-list-frames --thread %d %d %d", threadId, from, from + count).waitFor();

    GDBTuple stack = response.getResultList().getTuple("stack");
    List<GDBTuple> frames = stack == null ? null : stack.getAll("frame", GDBTuple.class);
    String msg = response.getGDBErrorMessage();

    if (frames == null) {
      // A request past the last frame yields an empty list instead of an error.
      if (msg != null && msg.contains(" Not enough frames in stack")) {
        return ResultList.empty();
      }

      throw new DebuggerCommandException(msg != null ? msg : "Cannot collect frames");
    }

    // A message that comes with frames is shown as a warning and the frames are still used.
    if (msg != null) {
      warnUser(msg);
    }

    List<LLFrame> result = new ArrayList<>(frames.size());

    // At most count frames are kept, and with untilFirstLineWithCode the loop stops after the
    // first frame that has a line.
    for (int i = 0; i < Math.min(frames.size(), count); i++) {
      GDBTuple each = frames.get(i);
      LLFrame frame = doReadFrame(each.getRequiredInt("level"), each);
      result.add(frame);
      if (untilFirstLineWithCode && frame.getLine() != -1) break;
    }
    // hasMore is true when frames were left out, e.g. 21 returned and 20 kept.
    boolean hasMore = result.size() < frames.size();

    return ResultList.create(result, hasMore);
  }

  private @NotNull LLFrame doReadFrame(int level, @NotNull GDBTuple frameTuple) {
    String func = frameTuple.getString("func");         // NON-NLS
    String addrStr = frameTuple.getString("addr");      // NON-NLS

    String fullname = frameTuple.getString("fullname");
    // Prefers the full path, falls back to the file name, and converts either to a local path.
    String file = myStarter.convertToLocalPath(fullname != null ? fullname : frameTuple.getString("file"));
    int line = -1;

    if (file != null) {
      // GDB lines are 1-based and are stored 0-based; a frame without a file, or with a file but
      // no line, gets -1.
      line = frameTuple.getInt("line", 0) - 1;
    }

    Address addr = Address.NULL;
    if (addrStr != null) {
      try {
        addr = parseAddress(addrStr);
      }
      catch (ExecutionException e) {
        CidrDebuggerLog.LOG.warn(e);
      }
    }

    // A function name of "??" means GDB does not know it and is stored as null.
    return new LLFrame(level, "??".equals(func) ? null : func, file, line, addr, null, false);
  }

  private boolean isIndirectSymbolFrame(@NotNull LLFrame frame) {
    TLongHashSet indirectSymbols = myIndirectSymbols;
    if (indirectSymbols == null) return false;

    // A frame counts as a stub only when it has neither debug nor symbol info and its program
    // counter is in the loaded indirect-symbol set.
    return !frame.hasDebugInfo() &&
           !frame.hasSymbolInfo() &&
           indirectSymbols.contains(frame.getProgramCounter().unsignedLongValue());
  }

  @Override
  public @NotNull List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<List>)() -> doGetFrameVariables(threadId, frameIndex));
  }

  private @NotNull String doGetFrameAddr(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    // Evaluates $fp in the given thread and frame; the value serves as the frame part of the value
    // keys.
    Response response = sendRequestAndWaitForDone("-data-evaluate-expression %s $fp", onThreadAndFrame(threadId, frameIndex));

    return response.getResultList().getRequiredStringOrThrow("value", () -> new ExecutionException(
      "Cannot evaluate frame address for thread: " + threadId + " frame: " + frameIndex));
  }

  private @NotNull List<LLValue> doGetFrameVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    List<LLValue> result = new SmartList<>();

    String frameAddress = null;
    // Variable names come back as a set, so duplicates collapse; each name's type is looked up
    // with whatis.
    for (String varName : doListFrameVariables(threadId, frameIndex)) {
      Pair<Boolean, String> typePair = doGetExpressionType(varName, threadId, frameIndex);

      LLValue llValue = new LLValue(varName, typePair.second, null, varName);
      // A variable whose type was found gets a loader that creates its var object on first use.
      // The frame address is fetched at most once per call.
      if (typePair.first) {
        if (frameAddress == null) {
          frameAddress = doGetFrameAddr(threadId, frameIndex);
        }
        // Suppose address and name of a variable always uniquely identify the value (instance)
        String fvKey = makeFVKey(frameAddress, varName);
        // The loader is keyed by frame address plus variable name.
        FrameValueLoader loader = new FrameValueLoader(fvKey, threadId, frameIndex);

        llValue.putUserData(LLVALUE_DATA_LOADER, loader);
      }
      else {
        // do not attempt to load variable for which the type can't be computed
        doUpdateLoadedData(llValue, EMPTY_LOADED_VALUE);
      }

      result.add(llValue);
    }

    return result;
  }

  @Override
  public @NotNull LLValueData getData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<LLValueData>)() -> doLoadVariable(value).data);
  }

  @Override
  public @Nullable String getDescription(@NotNull LLValue value, int maxLength) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<String>)() -> {
      String id = doLoadVariable(value).id;

      // 1000 matches the default print elements setting. Any other length turns the limit off
      // while the description is read and restores it in finally.
      boolean lengthChanged = maxLength != 1000;
      if (lengthChanged) {
        doSetMaxDescription(false);
      }

      Response response;
      try {
        // With a changed limit the var object is updated first, so its value is recomputed under
        // the new limit.
        if (lengthChanged) {
          // update the variable object so that the new limit applies
          sendRequestAndWaitForDone("-var-update --no-values %s", stringify(id));
        }

        // the string length is limited by 'print elements'
        response = sendRequestAndWaitForDone("-var-evaluate-expression %s", stringify(id));
      }
      finally {
        if (lengthChanged) {
          doSetMaxDescription(true);
        }
      }

      // Only the description part is returned; for 0x4006f4 "hi" that is "hi" including its
      // quotes.
      return getDescriptionFromValue(response.getResultList().getRequiredString("value")).second;
    });
  }

  public @NotNull String getVariableID(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<String>)() -> doLoadVariable(value).id);
  }

  @Override
  public @NotNull ResultList<LLValue> getVariableChildren(LLValue value, int from, int count)
    throws ExecutionException, DebuggerCommandException {

    return executeCommand((SuspendedCommand<ResultList>)() -> doGetVariableChildren(value, from, count));
  }

  private @NotNull ResultList<LLValue> doGetVariableChildren(@NotNull LLValue var, int offset, int count)
    throws ExecutionException, DebuggerCommandException {
    LLValueLoadedData data = doLoadVariable(var);

    // A synthetic map entry has exactly two children, key and value, sliced by the requested
    // range: offset 1 and count 5 give just the value, with hasMore false.
    MapElement mapElement = var.getUserData(LLVALUE_MAP_ELEMENT);
    if (mapElement != null) {
      int endOffset = offset + count;
      List<LLValue> all = Arrays.asList(mapElement.getKey(), mapElement.getValue());
      List<LLValue> list = all.subList(Math.min(offset, 2), Math.min(endOffset, 2));
      boolean hasMore = endOffset < 2;
      return ResultList.create(list, hasMore);
    }

    // Maps expose key/value pairs through doGetMapChildren.
    if (data.isMap) {
      return doGetMapChildren(var, offset, count);
    }

    List<LLValue> result = new ArrayList<>();
    // Classes with at most 10 children are read in full. Fake access-specifier children are
    // flattened into their members, with offset skipping across both kinds.
    boolean readAsStruct = doVisitCppClassChildren(var, new StructChildrenVisitor() {
      int currentOffset = offset;
      int restCount = count;

      @Override
      public boolean visitRealChild(@NotNull GDBTuple child) throws ExecutionException {
        // A real child is skipped while the offset is still positive, otherwise it is added and
        // counted against the remaining count.
        if (currentOffset >= 1) {
          currentOffset--;
          return true;
        }

        result.add(doReadVariable(child, var.getReferenceExpression(), null));

        restCount--;
        currentOffset = Math.max(0, currentOffset - 1);
        return restCount != 0;
      }

      @Override
      public boolean visitFakeChild(@NotNull LLValue fakeChild, int childrenCount) throws ExecutionException, DebuggerCommandException {
        // A fake group smaller than the remaining offset is skipped whole. Otherwise its children
        // from the offset up to the remaining count are fetched: offset 1 and count 3 in a group
        // of 2 take child 1 only and leave 2 to fetch.
        if (currentOffset >= childrenCount) {
          currentOffset -= childrenCount;
          return true;
        }

        int innerEndPos = Math.min(currentOffset + restCount, childrenCount);
        result.addAll(doGetPlainVariableChildren(fakeChild, currentOffset, innerEndPos).list);
        restCount -= (innerEndPos - currentOffset);
        currentOffset = 0;
        return restCount != 0;
      }
    });

    // hasMore compares offset plus fetched items with the flattened count, e.g. offset 0, 4
    // fetched, 6 total gives true.
    if (readAsStruct) {
      int childrenCount = doGetChildrenCount(var);
      boolean hasMore = offset + result.size() < childrenCount;
      return ResultList.create(result, hasMore);
    }

    // Values with no child count, or with more than 10 children, are listed as a plain range.
    return doGetPlainVariableChildren(var, offset, offset + count);
  }

  private @NotNull ResultList<LLValue> doGetPlainVariableChildren(@NotNull LLValue var, int offset, int endPos)
    throws ExecutionException, DebuggerCommandException {
    // A reversed range indicates a caller error and is rejected before any GDB command.
    if (offset > endPos) {
      throw new ExecutionException("Internal error, incorrect children range. from = " + offset + " to = " + endPos);
    }

    Pair<GDBTuple, Boolean> childList = doListChildren(var, offset, endPos);
    List<LLValue> result = new ArrayList<>();
    boolean hasMore = childList.second;
    for (Object o : childList.first) {
      GDBTuple each = getChildTuple(childList.first, o);
      // A child whose name marks an error stops the list, and hasMore is then forced to false.
      if (each == null) {
        hasMore = false;
        break;
      }

      result.add(doReadVariable(each, var.getReferenceExpression(), null));
    }

    return ResultList.create(result, hasMore);
  }

  private @NotNull Pair<GDBTuple, Boolean> doListChildren(@NotNull LLValue var, int offset, int endPos)
    throws ExecutionException, DebuggerCommandException {
    LLValueLoadedData loaded = doLoadVariable(var);
    // Values without children return an empty list without asking GDB.
    if (!loaded.mayHaveChildren()) {
      return Pair.create(new GDBTuple(), false);
    }
    String id = loaded.id;
    // Lists children from offset to endPos with their values; doVisitCppClassChildren passes -1
    // for both.
    Response response = sendRequestAndWaitForDone("-var-list-children --all-values %s %d %d", stringify(id), offset, endPos);
    GDBTuple resultList = response.getResultList();

    GDBTuple children = resultList.getTupleOrEmpty("children");
    boolean hasMore = resultList.getBoolean("has_more");

    // When GDB reports more children, the var object's update range is set to 0..endPos so that
    // later -var-update calls cover everything fetched so far.
    if (hasMore) {
      sendRequestAndWaitForDone("-var-set-update-range %s 0 %d", stringify(id), endPos);
    }

    return Pair.create(children, hasMore);
  }

  /**
   * @return true if the value has been visited as a class with a small number of children
   */
  private boolean doVisitCppClassChildren(@NotNull LLValue var, @NotNull StructChildrenVisitor visitor)
    throws ExecutionException, DebuggerCommandException {

    // Returns false for values with an unknown child count (dynamic ones) and for those with more
    // than 10 children, so callers fall back to plain listing. A count of 0 is handled as an empty
    // class.
    Integer childrenCount = doLoadVariable(var).childrenCount;
    if (childrenCount == null) {
      return false;
    }
    if (childrenCount == 0) {
      return true;
    }

    if (childrenCount > 10) {
      return false;
    }

    // The child list is fetched once per value and cached in its user data.
    GDBTuple children = var.getUserData(LLVALUE_CLASS_CHILDREN_CACHE);
    if (children == null) {
      children = doListChildren(var, -1, -1).first;
      var.putUserData(LLVALUE_CLASS_CHILDREN_CACHE, children);
    }

    for (Object o : children) {
      GDBTuple each = getChildTuple(children, o);
      if (each == null) {
        break;
      }

      boolean ok;
      // A child with a type is a real member. One without a type is a fake group whose numchild
      // members are flattened by the visitor.
      if (each.getString("type") != null) {
        ok = visitor.visitRealChild(each);
      }
      else {
        // The fake group gets an LLValue whose loaded id is the group's var object name, so its
        // members can be listed later.
        String name = each.getRequiredStringOrThrow("name", msg -> new ExecutionException("Internal error: Unexpected gdb fake variable: " + msg));
        LLValue fakeValue = new LLValue("", "", null, name);
        int numchild = each.getInt("numchild", 0);
        doUpdateLoadedData(fakeValue, new LLValueLoadedData(name, null, numchild, false, false, "", null));
        ok = visitor.visitFakeChild(fakeValue, numchild);
      }

      if (!ok) break;
    }

    return true;
  }

  private @NotNull ResultList<LLValue> doGetMapChildren(LLValue var, int offset, int count) throws ExecutionException, DebuggerCommandException {
    // Map printers yield alternating key and value children, so the range is doubled: offset 2 and
    // count 3 ask for children 4..10.
    Pair<GDBTuple, Boolean> childList = doListChildren(var, offset * 2, (offset + count) * 2);
    List<LLValue> result = new ArrayList<>();
    boolean hasMore = childList.second;
    int size = childList.first.size();
    // Children are taken in pairs; an unreadable key or value stops the list and forces hasMore
    // false.
    for (int i = 0; i < size - 1; i += 2) {

      GDBTuple keyTuple = getChildTuple(childList.first, childList.first.get(i));
      GDBTuple valueTuple = getChildTuple(childList.first, childList.first.get(i + 1));
      if (keyTuple == null || valueTuple == null) {
        hasMore = false;
        break;
      }

      LLValue key = doReadVariable(keyTuple, var.getReferenceExpression(), "first");
      LLValue value = doReadVariable(valueTuple, var.getReferenceExpression(), "second");
      // Each pair becomes an element named by its map index, offset plus i/2, e.g. "[3]", typed as
      // std::pair of the key and value types.
      LLValue element = new LLValue("[" + (offset + i / 2) + "]",
                                    "std::pair<" + key.getType() + ", " + value.getType() + ">",
                                    null,
                                    value.getReferenceExpression());

      // The element already has loaded data with two children, and its map entry makes child
      // listing return key and value directly.
      element.putUserData(LLVALUE_DATA, new LLValueLoadedData("<map element>", null, 2, false, false, "", null));
      element.putUserData(LLVALUE_MAP_ELEMENT, new MapElement(key, value));

      result.add(element);
    }

    return ResultList.create(result, hasMore);
  }

  private static @Nullable GDBTuple getChildTuple(GDBTuple varObjList, Object o) throws ExecutionException {
    if (!(o instanceof Pair)) {
      throw new ExecutionException("Invalid object in the list: " + varObjList);
    }

    @SuppressWarnings("unchecked") Pair<String, GDBTuple> p = (Pair<String, GDBTuple>)o;
    // Each list entry must be a ("child", tuple) pair; anything else is reported as an invalid
    // list.
    if (!"child".equals(p.first)) throw new ExecutionException("pair.first required to be \"child\": " + p.toString());

    GDBTuple result = p.second;

    // detect ".<error at" child variable name which means its parent is bad/not allocated/whatever else
    String name = result.getString("name");
    // A child named with ".<error at" means its parent could not be read; null tells callers to
    // stop.
    return name != null && name.matches(".*\\.<error at.*") ? null : result;
  }

  private interface LLValueLoader {
    void loadValue(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException;
  }

  private @NotNull GDBResponse.Record doCreateVar(@NotNull String expression, long threadId, int frameIndex)
    throws ExecutionException, DebuggerCommandException {
    // Names are "var<N>_" plus the expression without non-word characters: the third variable for
    // "a->b[0]" is "var3_ab0".
    String varId = String.format("var%d_%s", allocatedVariables.size() + 1, NON_ID_PATTERN.matcher(expression).replaceAll(""));
    allocatedVariables.add(varId);

    // The -var-create goes through createMI2Command, so it runs on the requested thread and frame
    // and may contain line breaks.
    String command = createMI2Command(String.format("-var-create %s * %s", varId, stringify(expression)), threadId, frameIndex);

    GDBCommandException err = null;
    Response response = null;
    try {
      response = sendRequestAndWaitForDone("%s", command);
    }
    catch (GDBCommandException e) {
      err = e;
    }

    // When creation failed, or a signal stopped the program during evaluation, the var object is
    // frozen. The original error is rethrown afterwards, with a freeze error other than "not
    // found" attached as suppressed.
    if (response == null || response.getReceivedSignalCount() != 0) {
      try {
        // freeze the variable object so that it is not re-evaluated
        sendRequestAndWaitForDone("-var-set-frozen %s 1", stringify(varId));
      }
      catch (GDBCommandException e) {
        // The freeze error is dropped when the var object was never created; otherwise it is
        // attached to err, if any.
        if (!"Variable object not found".equals(e.getResponse().getGDBErrorMessage())) {
          if (err != null) err.addSuppressed(e);
        }
      }
      finally {
        // A creation error is thrown here after the freeze attempt; if creation succeeded, the
        // method goes on to return the record.
        if (err != null) throw err;
      }
    }

    return response.getRecord();
  }

  private @NotNull LLValue doReadVariable(@NotNull GDBTuple varTuple, @NotNull String parentRef, @Nullable String displayName) {
    String name = varTuple.getString("name"); // NON-NLS

    String type = varTuple.getString("type");
    // A tuple without name or type yields an "<unknown>" value with empty loaded data, so it is
    // never sent to GDB again.
    boolean invalid = name == null || type == null;
    name = StringUtil.notNullize(name, "<unknown>");
    type = StringUtil.notNullize(type, "<unknown>");

    // The var object name stays the loading id even when the displayed name switches to the
    // expression.
    String id = name;
    String value = varTuple.getString("value"); // NON-NLS
    String displayHint = varTuple.getString("displayhint"); // NON-NLS

    // The expression shown by GDB, such as a member name, replaces the var object name for display
    // and in the reference expression.
    String exp = varTuple.getString("exp"); // NON-NLS
    if (exp != null) {
      name = exp;
    }

    // The reference expression is the parent's followed by ".name", e.g. "s" and "x" give "s.x"; a
    // top-level value uses its name alone.
    LLValue result = new LLValue(displayName != null ? displayName : name, fixType(type), null,
                                 parentRef.isEmpty() ? name : parentRef + "." + name);

    if (invalid) {
      LLValueLoadedData data = new LLValueLoadedData("", null, 0, false, false, StringUtil.notNullize(value), displayHint);
      doUpdateLoadedData(result, data);
    }
    else {
      LLValueLoadedData data = doReadLoadedData(varTuple, id, null, StringUtil.notNullize(value));
      // A child listed without a value gets a deferred loader, so the data is resolved only when
      // first needed.
      if (value == null) {
        // resolve only when needed
        result.putUserData(LLVALUE_DATA_LOADER, new CreatedValueLoader(data));
      }
      else {
        doUpdateLoadedData(result, data);
      }
    }

    return result;
  }

  private static String fixType(@Nullable String type) {
    // Single quotes are removed from type names.
    return type == null ? null : type.replace("'", "");
  }

  private static @NotNull LLValueLoadedData doLoadVariable(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    LLValueLoader loader = value.getUserData(LLVALUE_DATA_LOADER);
    // The loader runs at most once: it is removed after it ran, and later calls use the stored
    // data.
    if (loader != null) {
      loader.loadValue(value);
      value.putUserData(LLVALUE_DATA_LOADER, null);
    }

    LLValueLoadedData data = value.getUserData(LLVALUE_DATA);
    if (data == null) {
      throw new ExecutionException("Internal error, variable is not initialized: " + value);
    }

    return data;
  }

  private static @NotNull LLValueLoadedData doReadLoadedData(@NotNull GDBTuple varTuple,
                                                             @NotNull String id,
                                                             @Nullable String fvKey,
                                                             @NotNull String value) {
    Integer childrenCount = null;
    boolean isDynamic = varTuple.getBoolean("dynamic");
    boolean hasDynamicChildren = false;
    // Dynamic (pretty-printed) values have an unknown child count and only know whether children
    // exist. The others take numchild, defaulting to 0.
    if (isDynamic) {
      hasDynamicChildren = varTuple.getBoolean("has_more", true);
    }
    else {
      childrenCount = varTuple.getInt("numchild", 0);                            // NON-NLS
    }
    String displayHint = varTuple.getString("displayhint");                      // NON-NLS
    return new LLValueLoadedData(id, fvKey, childrenCount, isDynamic, hasDynamicChildren, value, displayHint);
  }

  private static void doUpdateLoadedData(@NotNull LLValue var, @NotNull LLValueLoadedData data) {
    var.putUserData(LLVALUE_DATA, data);
  }

  @Override
  public @Nullable Integer getChildrenCount(@NotNull LLValue var, int max) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<Integer>)() -> {
      Integer childrenCount = doGetChildrenCount(var);
      // A null count stays null; otherwise the count is capped at max.
      return childrenCount == null ? null : Math.min(childrenCount, max);
    });
  }

  private @Nullable Integer doGetChildrenCount(LLValue var) throws ExecutionException, DebuggerCommandException {
    LLValueLoadedData data = doLoadVariable(var);
    Integer nullableChildrenCount = data.childrenCount;
    if (nullableChildrenCount == null) {
      return null;
    }

    MapElement mapElement = var.getUserData(LLVALUE_MAP_ELEMENT);
    // A synthetic map entry keeps its count of two children.
    if (mapElement != null) {
      return nullableChildrenCount;
    }

    Integer classChildrenCountCache = var.getUserData(LLVALUE_CLASS_CHILDREN_COUNT_CACHE);
    if (classChildrenCountCache != null) return classChildrenCountCache;

    // Starts from GDB's numchild and replaces each fake group by its members: numchild 2 with
    // groups of 3 and 1 members gives 2-1+3-1+1 = 4.
    final int[] childrenCount = { nullableChildrenCount };

    if (doVisitCppClassChildren(var, new StructChildrenVisitor() {
      @Override
      public boolean visitFakeChild(@NotNull LLValue fakeChild, int fakeChildrenCount) {
        childrenCount[0]--; // concept of 'fake' children is hidden from the user. Decrement numchild and add fake's
        childrenCount[0] += fakeChildrenCount;
        return true;
      }
    })) {
      // The flattened count is cached only when the class was visited; larger classes are
      // recounted on each call.
      var.putUserData(LLVALUE_CLASS_CHILDREN_COUNT_CACHE, childrenCount[0]);
    }

    return childrenCount[0];
  }

  @Override
  public @NotNull LLValue evaluate(long threadId, int frameIndex, @NotNull String expression, @Nullable DebuggerLanguage language)
    throws ExecutionException, DebuggerCommandException {
    // The language is converted before the command is queued, so an unsupported language fails at
    // once.
    String debuggerLanguage = convertLanguage(language);

    return executeCommand(new EvaluationCommand<LLValue>(expression) {
      @Override
      public LLValue call() throws ExecutionException, DebuggerCommandException {
        return doEvaluate(threadId, frameIndex, expression, debuggerLanguage);
      }
    });
  }

  @Override
  public @NotNull List<LLInstruction> disassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
    throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> doDisassembleFunction(address, fallbackRange));
  }

  @Override
  public @NotNull List<LLInstruction> disassemble(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> doDisassembleRange(range, null));
  }

  protected @NotNull ArrayList<LLInstruction> doDisassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
    throws ExecutionException, DebuggerCommandException {
    // The address must fall inside the fallback range.
    assert fallbackRange.contains(address);

    // When GDB knows no enclosing function, the fallback range is disassembled instead.
    Pair<Address, String> functionStart = doGetFunctionStart(address);
    if (functionStart == null) {
      return doDisassembleRange(fallbackRange, null);
    }
    Address startAddress = functionStart.first;
    String functionName = functionStart.second;

    // Functions are assumed to be at most 64 KiB (65536 bytes); an address farther than that from
    // the start falls back to the range, keeping the function name.
    final int maxFunctionSize = 64 << 10;
    if (address.minus(startAddress) > maxFunctionSize) {
      return doDisassembleRange(fallbackRange, functionName);
    }

    // Probes the address 64 KiB past the start: if it still reports the same function start, the
    // end is unknown and only start up to the fallback range's end is disassembled.
    Pair<Address, String> pastFunctionEnd = doGetFunctionStart(startAddress.plus(maxFunctionSize));
    if (pastFunctionEnd != null && pastFunctionEnd.first.equals(startAddress)) {
      // the function end is unknown, disassemble from the function start up to the end of the fallback range
      AddressRange startUntilFallbackEndRange = AddressUtil.addressRangeInclusive(startAddress, fallbackRange.getEndInclusive());
      return doDisassembleRange(fallbackRange.intersectWith(startUntilFallbackEndRange), functionName);
    }

    // Otherwise GDB disassembles the whole function containing the start address.
    return doDisassemble(startAddress.toString(), functionName);
  }

  protected @NotNull ArrayList<LLInstruction> doDisassembleRange(@NotNull AddressRange range, @Nullable String functionName)
    throws ExecutionException, DebuggerCommandException {
    // Uses GDB's "start,+length" form, e.g. "0x401000,+64".
    return doDisassemble(String.format("%s,+%d", range.getStart(), range.getSize()), functionName);
  }

  private @NotNull ArrayList<LLInstruction> doDisassemble(@NotNull String disassembleAddressArg, @Nullable String functionName)
    throws ExecutionException, GDBCommandException {
    // Console disassembly with raw bytes, read silently from the captured console output; only
    // lines matching INSTRUCTION_LINE produce instructions.
    Response response = sendSilentRequestAndWaitForDone("disassemble /r %s", disassembleAddressArg);

    String[] outputLines = StringUtil.splitByLines(response.getOutput(), true);
    ArrayList<LLInstruction> result = new ArrayList<>(outputLines.length);
    for (String line : outputLines) {
      Matcher lineMatcher = INSTRUCTION_LINE.matcher(line);
      if (lineMatcher.matches()) {
        LLInstruction instruction = parseInstruction(functionName,
                                                     /*address*/ lineMatcher.group(1),
                                                     /*functionOffset*/ lineMatcher.group(2),
                                                     /*opcodes*/ lineMatcher.group(3),
                                                     /*disassembly*/ lineMatcher.group(4));
        if (instruction != null) {
          result.add(instruction);
        }
      }
    }
    return result;
  }

  protected static @Nullable LLInstruction parseInstruction(@Nullable String functionName,
                                                            @NotNull String addressString,
                                                            @Nullable String functionOffsetStr,
                                                            @NotNull String opcodes,
                                                            @NotNull String disassembly) {
    // Unreadable memory yields no instruction; "(bad)" lines yield an instruction without text.
    if (CANNOT_ACCESS_MEMORY_AT_ADDRESS.matcher(disassembly).matches()) {
      return null;
    }

    String instruction = null;
    String comment = null;

    if (!BAD_INSTRUCTION_WITH_PREFIX_SUFFIX.matcher(disassembly).matches()) {
      disassembly = INSTRUCTION_ENDING_WITH_ADDRESS_AND_SYMBOL_NAME.matcher(disassembly).replaceAll("$1  # $2");
      Matcher commentMatcher = INSTRUCTION_COMMENT.matcher(disassembly);

      if (commentMatcher.matches()) {
        instruction = commentMatcher.group(1);
        comment = commentMatcher.group(2);
      }
      else {
        instruction = disassembly;
      }
    }

    Address address = Address.parseHexString(addressString);
    LLSymbolOffset functionOffset =
      functionOffsetStr == null
      ? null
      : LLSymbolOffset.parseAngleBrackets(functionOffsetStr, functionName);

    return LLInstruction.create(address, opcodes, instruction, comment, functionOffset);
  }

  protected @Nullable Pair<Address, String> doGetFunctionStart(@NotNull Address address) throws ExecutionException, DebuggerCommandException {
    Response response = doDataDisassemble(AddressUtil.addressToRange(address, 1));
    // An error record is expected for unmapped addresses and means no function start.
    if (response.getRecord().getType() == ResultRecord.Type.error) return null;

    @SuppressWarnings("unchecked")
    List<GDBTuple> asmInsns = (List<GDBTuple>)(List)response.getResultList().getRequiredTuple("asm_insns"); // NON-NLS
    if (asmInsns.isEmpty()) return null;

    GDBTuple insn = asmInsns.get(0);
    String funcName = insn.getString("func-name"); // NON-NLS
    Integer offset = insn.getInteger("offset", null);
    if (funcName != null && offset != null) {
      // The start is the instruction address minus its offset in the function: 0x401140 with
      // offset 16 gives 0x401130. A start of zero is treated as unknown.
      Address functionStart = insn.getRequiredAddress("address").minus(offset);
      if (functionStart.equals(Address.NULL)) return null;
      return Pair.create(functionStart, funcName);
    }
    return null;
  }

  private @NotNull Response doDataDisassemble(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
    // Disassembles the one-byte range around the address and accepts an error record, which
    // doGetFunctionStart turns into null.
    return sendRequest("-data-disassemble -s %s -e %s -- 2", range.getStart(), AddressUtil.getEndCoerced(range))
      .waitFor(done, error);
  }

  @Override
  public @NotNull List<LLModule> getLoadedModules() throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();

      List<LLModule> modules = ContainerUtil.map(sectionsMap.keySet(), LLModule::new);
      return Collections.unmodifiableList(modules);
    });
  }

  @Override
  public @NotNull List<LLSection> getModuleSections(@NotNull LLModule module) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();

      List<LLSection> sections = sectionsMap.get(module.getPath());
      if (sections == null) {
        throw new DebuggerCommandException("Unknown module '" + module + "'");
      }
      return sections;
    });
  }

  protected @NotNull Map<String, List<LLSection>> doGetSectionsMap() throws ExecutionException, GDBCommandException {
    if (mySectionsMap == null) {
      // The section listing is cached until a library notification clears it.
      Response response = sendSilentRequestAndWaitForDone("%s", createConsoleCommand("maintenance info sections ALLOBJ"));
      mySectionsMap = doReadSectionsMap(response.getOutput());
    }
    return mySectionsMap;
  }

  protected static @NotNull Map<String, List<LLSection>> doReadSectionsMap(@NotNull String output) throws ExecutionException {
    Map<String, List<LLSection>> sectionsMap = new LinkedHashMap<>();

    List<LLSection> sections = null;
    // Lines before the first object-file header are ignored; each section line after a header goes
    // into that object's list.
    for (String str : output.split("\n")) {
      if (str.startsWith(OBJECT_FILE_PREFIX)) {
        String objectName = StringUtil.trimStart(str, OBJECT_FILE_PREFIX);
        sections = new ArrayList<>();
        // The map holds unmodifiable views of the mutable lists, so sections added later in the
        // loop appear in them. A repeated object name keeps the first list.
        sectionsMap.putIfAbsent(objectName, Collections.unmodifiableList(sections));
      }
      else if (sections != null) {
        Matcher matcher = SECTIONS_INFO.matcher(str);
        if (matcher.matches()) {
          Address start = parseAddress(matcher.group(1));
          Address end = parseAddress(matcher.group(2));
          String name = matcher.group(3);
          List<String> flags = StringUtil.split(matcher.group(4), " ");
          sections.add(new LLSection(name, flags, AddressUtil.addressRangeExclusive(start, end)));
        }
      }
    }

    return sectionsMap;
  }

  @Override
  public @NotNull List<LLMemoryHunk> dumpMemory(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      Response response = sendRequestAndWaitForDone("-data-read-memory-bytes %s %d", range.getStart(), range.getSize());

      List<LLMemoryHunk> list = new ArrayList<>();
      for (Object o : response.getResultList().getRequiredTuple("memory")) {
        GDBTuple tuple = (GDBTuple)o;
        // A hunk starts at begin plus offset and ends, exclusive, at end.
        Address begin = tuple.getRequiredAddress("begin").plus(tuple.getInt("offset", 0));
        Address end = tuple.getRequiredAddress("end");
        AddressRange hunkRange = AddressUtil.addressRangeExclusive(begin, end);
        String contents = tuple.getRequiredString("contents");

        byte[] bytes = bytesFromString(contents);
        // Hunks whose content size differs from their own range are skipped with a warning.
        if (bytes.length != hunkRange.getSize()) {
          CidrDebuggerLog.LOG.warn("Memory range of size " + hunkRange.getSize() + "; content size is " + bytes.length);
          continue;
        }

        LLMemoryHunk hunk = new LLMemoryHunk(hunkRange, bytes);
        list.add(hunk);
      }

      return list;
    });
  }

  private static byte[] bytesFromString(@NotNull String data) {
    // Two hex digits form one byte: "0aff" gives {0x0a, 0xff}. An odd trailing digit is ignored.
    byte[] bytes = new byte[data.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      //noinspection NumericCastThatLosesPrecision
      bytes[i] = (byte)((Character.digit(data.charAt(i * 2), 16) << 4) +
                        Character.digit(data.charAt(i * 2 + 1), 16));
    }

    return bytes;
  }

  private LLValue doEvaluate(long threadId, int frameIndex, String expression, @Nullable String language)
    throws ExecutionException, DebuggerCommandException {
    if (language != null) {
      // The language is set only for this evaluation and reset to auto in finally, even if the
      // evaluation fails.
      sendRequestAndWaitForDone("-gdb-set language %s", language); // NON-NLS
    }
    try {
      GDBResponse.Record response = doCreateVar(expression, threadId, frameIndex);
      return doReadVariable(response.getResultList(), "", null);
    }
    finally {
      if (language != null) {
        sendRequestAndWaitForDone("-gdb-set language auto"); // NON-NLS
      }
    }
  }

  private static @Nullable String convertLanguage(@Nullable DebuggerLanguage language) throws DebuggerCommandException {
    if (language == null) {
      return null;
    }
    if (language instanceof StandardDebuggerLanguage) {
      // Only C, C++ and Objective-C map to GDB language names; any other language is rejected.
      switch ((StandardDebuggerLanguage)language) {
        case C:
          return "c"; // NON-NLS
        case C_PLUS_PLUS:
          return "c++"; // NON-NLS
        case OBJC:
          return "objective-c"; // NON-NLS
      }
    }

    throw new DebuggerCommandException(language.toString() + " is not supported by GDB");
  }

  @Override
  public @NotNull ShellCommandResult executeShellCommand(@NotNull String executable,
                                                         @Nullable List<String> params,
                                                         @Nullable String workingDir,
                                                         int timeoutSecs) throws ExecutionException {
    throw new ExecutionException("Not implemented yet");
  }

  @Override
  public void executeConsoleCommand(String command) throws ExecutionException, DebuggerCommandException {
    executeConsoleCommand(-1, -1, command);
  }

  @Override
  public void executeConsoleCommand(long threadId, int frameIndex, String command) throws ExecutionException, DebuggerCommandException {
    executeCommand(new ConsoleCommand<Object>(command) {
      @Override
      public Object call() throws ExecutionException, DebuggerCommandException {
        String commandToSend;
        // When GDB stays in a multiline prompt, the line goes out raw to continue the block.
        // Otherwise it is trimmed and wrapped in a console command.
        if (checkIsInPromptModeWhenSettled(300)) {
          commandToSend = command;
        }
        else {
          long actualThreadId = threadId;
          int actualFrameIndex = frameIndex;

          StopPlace currentPlace = myStopPlace;
          // Without an explicit thread, the last stop's thread and frame are used.
          if (actualThreadId < 0 && currentPlace != null) {
            actualThreadId = currentPlace.thread.getId();
            actualFrameIndex = currentPlace.frame.getIndex();
          }

          String trimmed = command.trim();
          // A console "run" is refused with a message in the debugger output.
          if ("run".equals(trimmed)) {
            handleDebuggerOutput("Command '" + trimmed + "' is not supported.\n", ProcessOutputTypes.STDOUT);
            return null;
          }

          commandToSend = createConsoleCommand(trimmed, actualThreadId, actualFrameIndex);
        }

        // Waits for a result or a multiline prompt, writing blank lines between polls, up to the
        // command's timeout.
        sendRequest("%s", commandToSend).waitAndPokeForPrompt((int)getTimeout());
        return null;
      }
    });
  }

  /**
   * @deprecated Override {@link #completeConsoleCommand(String, int)}
   */
  @Override
  @Deprecated
  public void handleCompletion(String command, int pos, List<String> completions) {
  }

  @Override
  public @NotNull ResultList<String> completeConsoleCommand(@NotNull String command, int pos)
    throws ExecutionException {
    String completionPrefix = StringUtil.trimLeading(command.substring(0, pos));
    // Completion of shell commands starting with '!' is not offered.
    if (completionPrefix.startsWith("!")) return ResultList.empty();

    List<String> completions = new ArrayList<>();
    // The deprecated hook is asked first, and a non-empty result from it is used as is.
    handleCompletion(command, pos, completions);
    if (!completions.isEmpty()) {
      CidrDebuggerLog.LOG.warn("Using console completion list provided by deprecated GDBDriver API");
      return ResultList.create(completions, false);
    }

    try {
      return executeCommand(() -> doCompleteConsoleCommand(completionPrefix));
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug(e);
      return ResultList.empty();
    }
  }

  private @NotNull ResultList<String> doCompleteConsoleCommand(@NotNull String completionPrefix) throws ExecutionException, GDBCommandException {
    // While GDB is in a multiline prompt, no completion is requested.
    if (checkIsInPromptModeWhenSettled(300)) return ResultList.empty();
    Response response = sendSilentRequestAndWaitForDone("complete %s", completionPrefix);

    String[] outputLines = StringUtil.splitByLines(response.getOutput(), true);
    boolean hasMore = false;
    // GDB's truncation marker on the last line is replaced by an empty line and turned into
    // hasMore.
    if (outputLines.length > 0 && outputLines[outputLines.length - 1].endsWith(MAX_COMPLETIONS_REACHED)) {
      outputLines[outputLines.length - 1] = "";
      hasMore = true;
    }

    List<String> fullCompletions = ContainerUtil.filter(
      outputLines,
      line -> !StringUtil.isEmptyOrSpaces(line) && !line.startsWith("!") // filter out shell commands
    );
    if (fullCompletions.isEmpty()) return ResultList.empty();

    // GDB returns whole lines, keep only the part after the last space of the prefix
    int indexOfSpace = completionPrefix.lastIndexOf(' ');
    // GDB returns whole command lines, so the prefix up to its last space is cut off: for "break
    // ma", "break main" becomes "main".
    String trimPrefix = indexOfSpace == -1 ? "" : completionPrefix.substring(0, indexOfSpace + 1);

    List<String> completions = ContainerUtil.map(fullCompletions, line -> StringUtil.trimStart(line, trimPrefix));

    return ResultList.create(completions, hasMore);
  }

  @Override
  public void handleSignal(String signalName, boolean stop, boolean pass, boolean notify)
    throws ExecutionException, DebuggerCommandException {
    executeCommand((VoidCommand)() -> {
      List<String> options = new ArrayList<>(3);
      options.add(handleSignalOption(stop, "stop"));
      options.add(handleSignalOption(pass, "pass"));
      options.add(handleSignalOption(notify, "print"));

      // Each flag becomes an option or its "no" form: stop on, pass off, print on gives "handle
      // SIGUSR1 stop nopass print".
      String command = String.format("handle %s %s", signalName, StringUtil.join(options, " "));
      sendRequestAndWaitForDone("%s", createConsoleCommand(command));
    });
  }

  private static String handleSignalOption(boolean on, String option) {
    String prefix = "";
    if (!on) {
      prefix = "no";
    }
    return prefix + option;
  }

  protected static @NotNull String createConsoleCommand(@NotNull String request) {
    return createConsoleCommand(request, -1, -1);
  }

  protected static @NotNull String createConsoleCommand(@NotNull String request, @Nullable StopPlace stopPlace) {
    return createConsoleCommand(request, onThreadAndFrame(stopPlace));
  }

  protected static @NotNull String createConsoleCommand(@NotNull String request, long threadId, int frameIndex) {
    return createConsoleCommand(request, onThreadAndFrame(threadId, frameIndex));
  }

  protected static @NotNull String createConsoleCommand(@NotNull String request, @NotNull String onThreadAndFrame) {
    // Wraps a command line for the console interpreter: "-interpreter-exec --thread 1 --frame 0
    // console \"info frame\"".
    return String.format("-interpreter-exec %s console %s", onThreadAndFrame, stringify(request));
  }

  protected static @NotNull String createMI2Command(@NotNull String request, long threadId, int frameIndex) {
    // The outer command carries token 0, so its own "0^done" is dropped by doProcessResponse, and
    // the inner command's untokened result record is the one that reaches the queue.
    return String.format("%d-interpreter-exec %s %s %s",
                         IGNORE_RESPONSE_COMMAND_TOKEN, onThreadAndFrame(threadId, frameIndex), "mi2", stringify(request));
  }

  private String onStoppedThreadAndFrame() {
    return onThreadAndFrame(myStopPlace);
  }

  private static String onThreadAndFrame(@Nullable StopPlace stopPlace) {
    long threadId = stopPlace == null ? -1 : stopPlace.thread.getId();
    int frameIndex = stopPlace == null ? -1 : stopPlace.frame.getIndex();
    return onThreadAndFrame(threadId, frameIndex);
  }

  private static String onThreadAndFrame(long threadId, int frameIndex) {
    // A negative thread id gives an empty selector, so the command applies to GDB's current thread
    // and frame.
    return threadId >= 0 ? String.format("--thread %d --frame %d", threadId, frameIndex) : "";
  }

  private static String atSourceLine(@NotNull String source, int line) {
    // Lines are converted from 0-based to 1-based: ("a.c", 9) gives the quoted "a.c:10".
    return stringify(String.format("%s:%d", source, line + 1));
  }

  private static String atAddress(@NotNull Address address) {
    return String.format("*%s", address);
  }

  private static String atFunction(@NotNull String func) {
    return String.format("--function %s", stringify(func));
  }

  private static String withCondition(@Nullable String condition) {
    return condition != null ? String.format("-c %s", stringify(condition)) : "";
  }

  private static String withInstructionMode(boolean stepByInstruction) {
    return stepByInstruction ? "-instruction" : "";
  }

  @Contract(pure = true)
  protected @NotNull Request buildRequest(@NotNull @PrintFormat String command, Object @NotNull ... args) {
    return new Request(String.format(command, args));
  }

  protected @NotNull Communication sendRequest(@NotNull @PrintFormat String command, Object @NotNull ... args)
    throws ExecutionException {
    return buildRequest(command, args).send();
  }

  protected @NotNull Response sendRequestAndWaitForDone(@NotNull @PrintFormat String command,
                                                        Object @NotNull ... args) throws ExecutionException, GDBCommandException {
    return sendRequest(command, args).waitFor(done);
  }

  protected @NotNull Response sendRequestAndWaitForRunning(@NotNull @PrintFormat String command,
                                                           Object @NotNull ... args) throws ExecutionException, GDBCommandException {
    return sendRequest(command, args).waitFor(done, running);
  }

  private @NotNull Communication sendSilentRequest(@NotNull @PrintFormat String command,
                                                   Object @NotNull ... args) throws ExecutionException {
    return buildRequest(command, args).suppressAll().send();
  }

  protected @NotNull Response sendSilentRequestAndWaitForDone(@NotNull @PrintFormat String command,
                                                              Object @NotNull ... args) throws ExecutionException, GDBCommandException {
    return sendSilentRequest(command, args).waitFor(done);
  }

  protected void sendRequestOrSpecialCommunication(@NotNull String commandDisplayString,
                                                   boolean tearDownRequest,
                                                   @NotNull ThrowableRunnable<? extends ExecutionException> r)
    throws ExecutionException {

    // Waits for the previous command's prompt before checking for termination and pending errors,
    // then takes the semaphore for this command.
    waitForSemaphore(myCommandSemaphore);

    throwIfTerminatedOrHasPendingErrors(tearDownRequest);
    myCommandSemaphore.down();

    myLastCommand = commandDisplayString;
    // For a Communication this sets myCommunication and writes the command. The semaphore is
    // released later by the prompt line or by termination.
    r.run();

    // the semaphore is released when the "(gdb)" prompt or a multiline prompt arrives
  }

  private void throwIfTerminatedOrHasPendingErrors(boolean tearDownRequest) throws ExecutionException {
    // A tear-down request may pass while GDB is terminating, but nothing passes once it has
    // terminated.
    if (!tearDownRequest && myProcessHandler.isProcessTerminating() || myProcessHandler.isProcessTerminated()) {
      throw new ExecutionFinishedException();
    }

    checkErrors();
  }

  @Override
  public void checkErrors() throws ExecutionException {
    // Drains every queued response: ErrorResponses throw, except when caused by the session
    // finishing, and ordinary responses are discarded.
    while (!myResultQueue.isEmpty()) {
      Response response = myResultQueue.remove();
      try {
        response.checkError();
      }
      catch (ExecutionException e) {
        if (ExceptionUtil.causedBy(e, ExecutionFinishedException.class)) {
          continue;
        }
        throw e;
      }
    }
  }

  @Override
  protected void handleDebuggerOutput(@NotNull String text, @NotNull Key type) {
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
  protected void handleTargetFinished(int code, @Nullable String description) {
    if (myCommunication.suppressTargetFinishedEvent) {
      return;
    }

    // The stop semaphore is raised so an interrupt waiter does not keep waiting for a program that
    // ended.
    myStopSemaphore.up();
    super.handleTargetFinished(code, description);
  }

  @Override
  protected void handleTargetTerminated() {
    myStopSemaphore.up();
    super.handleTargetTerminated();
  }

  private boolean isTerminated() {
    return myProcessHandler.isProcessTerminating() || myProcessHandler.isProcessTerminated();
  }

  protected boolean checkIsInPromptModeWhenSettled(int timeoutMs) {
    // While GDB is in a multiline prompt, waits up to timeoutMs for a response and ends early on
    // anything but the prompt marker; responses polled here are consumed. Returns whether prompt
    // mode is still on.
    while (isInPromptMode()) {
      try {
        Response response = myResultQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (response != Response.NULL) {
          break;
        }
      }
      catch (InterruptedException ignored) {
        break;
      }
    }

    return isInPromptMode();
  }

  private static ExecutionException unexpectedResponse(Object response) {
    return new ExecutionException("Unexpected response: " + response);
  }

  private static boolean messageContains(@NotNull Exception e, @NotNull String string) {
    String message = e.getMessage();
    return message != null && message.contains(string);
  }

  private static void waitForSemaphore(@NotNull Semaphore s) throws ExecutionException {
    try {
      s.waitForUnsafe();
    }
    catch (InterruptedException e) {
      throw new ExecutionException("Execution interrupted", e);
    }
  }

  private static boolean waitForSemaphore(@NotNull Semaphore s, long msTimeout) throws ExecutionException {
    try {
      return s.waitForUnsafe(msTimeout);
    }
    catch (InterruptedException e) {
      throw new ExecutionException("Execution interrupted", e);
    }
  }

  private int getPromptLevel() {
    // The level is the depth of the stack, not the value of its top entry.
    synchronized (myPromptLevelStack) {
      return myPromptLevelStack.size();
    }
  }

  private void setPromptMode(int promptLevel) {
    synchronized (myPromptLevelStack) {
      Deque<Integer> stack = myPromptLevelStack;
      if (promptLevel > 0) {
        // Deeper levels are popped and a higher one pushed: [1,2,3] with level 2 becomes [1,2],
        // and then level 3 makes it [1,2,3] again. Level 0 clears the stack.
        while (!stack.isEmpty() && stack.getLast() > promptLevel) {
          stack.removeLast();
        }
        if (stack.isEmpty() || stack.getLast() < promptLevel) {
          stack.addLast(promptLevel);
        }
      }
      else {
        stack.clear();
      }
    }

    handlePrompt(promptLevel);
  }

  private boolean enterPromptMode(String prompt) {
    if (!PROMPT.matcher(prompt).matches()) {
      return false;
    }

    CidrDebuggerLog.LOG.assertTrue(myIsConsoleCommand, "Prompt mode is only expected as a result of a console command");
    // The prompt's length is taken as its nesting level.
    setPromptMode(prompt.length());

    // The marker wakes the waiting console command, and releasing the semaphore lets the next
    // input be sent, since GDB shows no "(gdb)" line here.
    myResultQueue.offer(Response.NULL);
    myCommandSemaphore.up(); // a multiline prompt replaces the (gdb) response
    return true;
  }

  private void processResponse(@NotNull String output) {
    try {
      doProcessResponse(output);
    }
    catch (Throwable e) {
      // A processing failure on the listener thread is queued as an error carrying the command and
      // the line, so the waiting command receives it.
      myResultQueue.offer(new ErrorResponse("Failed to process MI record:\n" + ">" + myCommunication.command + "\n<" + output, e));
    }
  }

  private void doProcessResponse(@NotNull String output) throws ResponseParseException, ExecutionException {
    if (CidrDebuggerLog.LOG.isDebugEnabled()) {
      CidrDebuggerLog.LOG.debug("<" + output);
    }

    // The "(gdb)" line ends the current command and frees GDB for the next one; results with token
    // 0 are skipped below.
    if ("(gdb)".equals(output)) {
      CidrDebuggerLog.LOG.assertTrue(!isInPromptMode(), "Prompt mode should have been reset on ^result record");
      myCommandSemaphore.up();
      return;
    }

    // ignore results of commands sent with the ignored token, e.g. $__poke_gdb=1
    if (output.startsWith("0^")) return;

    // Parses the line into one record kind; an unrecognised kind throws and becomes an
    // ErrorResponse in processResponse.
    GDBResponse response = GDBResponse.parse(output);
    if (response instanceof StreamRecord) {
      StreamRecord record = (StreamRecord)response;
      doProcessStreamRecord(record);
    }
    else if (response instanceof ResultRecord) {
      doProcessResultRecord((ResultRecord)response);
    }
    else if (response instanceof AsyncRecord) {
      doProcessAsyncRecord((AsyncRecord)response);
    }
    else {
      throw unexpectedResponse(output);
    }
  }

  private void doProcessStreamRecord(StreamRecord record) {
    String text = record.getText();
    // Target text goes to the program console and log text to the debugger console. Console text
    // may be a multiline prompt, may carry the version banner, and is otherwise collected for the
    // current command.
    switch (record.getCategory()) {
      case target:
        handleTargetOutput(text, ProcessOutputTypes.STDOUT);
        break;
      case log:
        handleDebuggerOutput(text, ProcessOutputTypes.STDOUT);
        break;
      case console:
        // A multiline prompt is only a marker for the driver and is not shown as output.
        if (myIsConsoleCommand && enterPromptMode(text)) {
          // the prompt is a marker for the driver, not a real console output
          break;
        }
        if (myGdbVersion == null) {
          myGdbVersion = VersionUtil.parseVersion(text, VERSION_PATTERN);
          // Windows IO redirection is enabled for non-cygwin GDB 8 or later unless the registry
          // forces an external console; for example banner version 8.1 on Windows enables it.
          myWindowsIoRedirectionEnabled = isWindows() && !StringUtil.containsIgnoreCase(text, "cygwin")
                                          && myGdbVersion != null && myGdbVersion.major >= 8
                                          && !Registry.is("cidr.debugger.gdb.workaround.windows.forceExternalConsole", false);
        }
        myCommunication.consoleOutput.append(text);
        handleDebuggerOutput(text, ProcessOutputTypes.STDOUT);
        break;
    }
  }

  private void doProcessResultRecord(ResultRecord record) throws ExecutionException {
    // Every result record ends any multiline prompt.
    setPromptMode(0);

    switch (record.getType()) {
      // continuing and stepping results are not queued and do not satisfy a waiting command.
      case continuing:
      case stepping:
        return;

      case running:
        // A running result clears the stop place and fires the running event, and is left out of
        // the queue when the request suppresses the running result.
        myStopPlace = null;
        handleRunning();
        if (myCommunication.suppressRunningResult) return;
        break;

      case done:
        GDBTuple tuple = record.getResultList();
        String reason = tuple.getString("reason");
        // A synchronous done result can carry a breakpoint stop.
        if ("breakpoint-hit".equals(reason)) {
          StopPlace stopPlace = doReadStopPlace(tuple);
          myStopPlace = stopPlace;
          processBreakpointHit(stopPlace, tuple);
        }
        break;
    }

    // All other results, including errors, are queued for the waiting command with the console
    // text gathered so far.
    myResultQueue.offer(myCommunication.createResponse(record));
  }

  private void doProcessAsyncRecord(AsyncRecord record) throws ExecutionException {
    String type = record.getType().getValue();
    GDBTuple resultTuple = record.getResultList();

    switch (record.getCategory()) {
      case notify:
        switch (type) {
          // A loaded library is reported as a module. Both library notifications then reach the
          // sections-cache reset after this switch.
          case "library-loaded":
            String moduleName = resultTuple.getString("id");
            if (moduleName != null) {
              handleModulesLoaded(Collections.singletonList(new LLModule(moduleName)));
            }
            break;

          case "library-unloaded":
            break;

          // Breakpoint changes are re-read and reported; a parse failure becomes an
          // ExecutionException.
          case "breakpoint-modified":
            try {
              LLBreakpoint breakpoint = readBreakpoint(resultTuple);
              handleBreakpointUpdated(breakpoint);
            }
            catch (DebuggerCommandException e) {
              throw new ExecutionException(e);
            }
            return;

          case "thread-group-exited":
            // A missing exit code counts as 1.
            int code = resultTuple.getInt("exit-code", 1);
            handleTargetFinished(code, null);
            return;

          case "thread-group-started":
            // The pid is what launch returns and what doInterrupt needs to signal the program.
            myTargetPID = resultTuple.getRequiredInt("pid");
            return;

          default:
            return;
        }
        // the set of loaded libraries has changed
        mySectionsMap = null;
        break;

      case exec:
        // Only stopped exec records are handled; running records come through result records.
        if (!type.equals("stopped")) {
          break;
        }

        // Exit stops are not handled here, since the thread-group-exited notification already
        // finished the target.
        if (resultTuple.getAll("reason", String.class).stream().anyMatch(o -> o.startsWith("exited"))) {
          TargetState state = getState();
          CidrDebuggerLog.LOG.assertTrue(state == TargetState.FINISHED, "Finished state should have been reported already: " + state);
          break;
        }

        // The first stop after attaching belongs to the attach itself and only releases the attach
        // waiter.
        if (myPendingForAttachNotification.tryUp()) {
          break;
        }

        StopPlace stopPlace = doReadStopPlace(resultTuple);
        myStopPlace = stopPlace;

        // A stop counts as interrupted when it was caused by SIGINT or the configured interrupt
        // signal.
        myIsInterruptedStop = resultTuple.getString("reason", "").equals("signal-received")
                              && (resultTuple.getString("signal-name", "").equals("SIGINT") ||
                                  resultTuple.getString("signal-name", "").equals("SIG" + myInterruptSignalName));

        // tryUp runs for every stop, so any stop ends an interrupt wait, but only an interrupted
        // stop is kept from being reported.
        if (myStopSemaphore.tryUp() && myIsInterruptedStop) {
          break;
        }

        switch (resultTuple.getString("reason", "")) {
          case "signal-received":
            // Counted on the current communication so that doCreateVar can notice that a signal
            // stopped the program during an evaluation.
            myCommunication.receivedSignalCount++;
            String name = resultTuple.getString("signal-name");
            String meaning = resultTuple.getString("signal-meaning");

            // A signal that terminates the target ends the session; other named signals are
            // reported as a signal stop.
            if (isTargetTerminationSignal(name)) {
              handleTargetTerminated();
              return;
            }
            if (name != null && meaning != null) {
              handleSignal(stopPlace, name, meaning);
              tryToFlushOnWindows();
              return;
            }
            break;

          case "breakpoint-hit":
            processBreakpointHit(stopPlace, resultTuple);
            tryToFlushOnWindows();
            return;

          case "function-finished":
          case "end-stepping-range":
            // The stepping plan may hide this stop, e.g. while stepping out of frames without
            // debug info.
            if (!myCommunication.myThreadPlan.onSteppingFinished(stopPlace)) {
              return;
            }
            break;

          case "watchpoint-trigger":
          case "read-watchpoint-trigger":
          case "access-watchpoint-trigger":
            // Each watchpoint kind reports its tuple under a different key; the first one present
            // is used.
            String[] tupleKeys = new String[]{"wpt", "hw-rwpt", "hw-awpt"};
            GDBTuple wpt = null;
            for (String tupleKey : tupleKeys) {
              wpt = resultTuple.getTuple(tupleKey);
              if (wpt != null) break;
            }

            if (wpt != null) {
              int number = wpt.getRequiredInt("number");
              handleWatchpoint(stopPlace, number);
              tryToFlushOnWindows();
              return;
            }
            break;

          case "watchpoint-scope":
            // A watchpoint that went out of scope is reported by number.
            int wpnum = resultTuple.getRequiredInt("wpnum");
            handleWatchpointScope(wpnum);
            tryToFlushOnWindows();
            return;

          default:
            break;
        }

        // Stops not handled above, such as unknown reasons or signals without a name, are reported
        // as a plain interruption.
        handleInterrupted(stopPlace);
        tryToFlushOnWindows();
        break;
    }
  }

  protected void tryToFlushOnWindows() throws ExecutionException {
    if (myWindowsIoRedirectionEnabled &&
        Registry.is("cidr.debugger.gdb.workaround.windows.flushStreamsOnSuspend", true) &&
        getState() == TargetState.SUSPENDED) {
      // On a suspended target with Windows redirection, fflush(0) is evaluated in the program so
      // its buffered output reaches the redirected files.
      String fflushCall = "((int(*)(void*))fflush)(0)";
      String command = String.format("0-data-evaluate-expression %s", fflushCall);

      // Written directly, without the command semaphore or becoming the current communication;
      // token 0 makes its result be dropped.
      new Communication(command).doInitiate();
    }
  }

  private void processBreakpointHit(@NotNull StopPlace stopPlace, @NotNull GDBTuple resultTuple) throws ExecutionException {
    // The current request's plan decides whether the hit is reported; the macOS Sierra startup
    // plan, for example, handles it itself.
    int num = resultTuple.getRequiredInt("bkptno");
    boolean shouldHandle = myCommunication.myThreadPlan.onBreakpointHit(stopPlace, num);
    if (shouldHandle) {
      handleBreakpoint(stopPlace, num);
    }
  }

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

    // A queued finish error fails any command waiting for a result.
    myResultQueue.offer(new ErrorResponse(ExecutionFinishedException::new));
    // Every semaphore is raised so that no waiter blocks after GDB is gone.
    myCommandSemaphore.up();
    myStopSemaphore.up();
    myPendingForAttachNotification.up();
    // After shutdown, new submissions are rejected, which executeCommandNoUserException reports as
    // ExecutionFinishedException.
    myCommandExecutor.shutdown();
  }

  protected <T> T executeCommandNoUserException(Command<T> c) throws ExecutionException {
    long timeout = c.getTimeout();
    try {
      Future<T> future = doExecuteCommand(c, false);

      // A negative timeout waits without limit. A timeout raises the evaluation or command
      // timed-out exception and logs the last command sent.
      return timeout < 0
             ? ExecutionResult.get(future)
             : ExecutionResult.get(future, timeout, TimeUnit.MILLISECONDS);
    }
    catch (RejectedExecutionException e) {
      throw new ExecutionFinishedException(e);
    }
    catch (TimeoutException e) {
      CidrDebuggerLog.LOG.warn("Command timed out (" + timeout + "): " + myLastCommand);
      if (c instanceof EvaluationCommand) {
        throw new DebuggerEvaluationTimedOutException(((EvaluationCommand)c).getExpression());
      }
      throw new DebuggerCommandTimedOutException(CidrDebuggerBundle.message("debug.command.error.timedOut"));
    }
  }

  protected <T> T executeCommand(Command<T> c) throws ExecutionException, DebuggerCommandException {
    try {
      return executeCommandNoUserException(c);
    }
    catch (ExecutionException e) {
      // A DebuggerCommandException anywhere in the cause chain is rethrown as a new
      // DebuggerCommandException with the same message, so callers see the GDB failure directly.
      DebuggerCommandException cause = ExceptionUtil.findCause(e, DebuggerCommandException.class);
      if (cause != null) {
        throw new DebuggerCommandException(cause.getMessage(), cause);
      }
      throw e;
    }
  }

  private void executeAsyncCommand(Command<?> c) {
    // The future is dropped; failures are queued by doExecuteCommand and surface through
    // checkErrors of a later command.
    doExecuteCommand(c, true);
  }

  private <T> Future<T> doExecuteCommand(Command<T> c, boolean async) {
    return myCommandExecutor.submit(() -> {
      try {
        // Commands that need a suspended target are refused while it runs.
        if (c instanceof SuspendedCommand && getState() == TargetState.RUNNING) {
          throw new DebuggerIllegalStateException(CidrDebuggerBundle.message("debug.command.error.notSuspended"));
        }

        myIsConsoleCommand = c instanceof ConsoleCommand;
        // Commands other than console and destroy commands are refused when GDB is still in a
        // multiline prompt after up to 500 ms of settling.
        if (!myIsConsoleCommand && !(c instanceof DestroyCommand) && checkIsInPromptModeWhenSettled(500)) {
          throw new DebuggerIllegalStateException(CidrDebuggerBundle.message("debug.command.error.inPrompt"));
        }

        return c.call();
      }
      catch (Throwable e) {
        // Nobody waits on an async command, so its error is queued and reported with the next
        // command.
        if (async) {
          // nobody waits for an async command, so report its error with the next command
          myResultQueue.offer(new ErrorResponse(e));
        }
        throw e;
      }
    });
  }

  public static @NotNull Pair<String, String> getDescriptionFromValue(@NotNull String value) {
    String description = null;

    // When the value has an address and a quoted part, the pair is (address, quoted text);
    // otherwise both parts are the full value.
    Matcher matcher = VALUE_DESCRIPTION_PATTERN.matcher(value);
    if (matcher.matches()) {
      value = matcher.group(1);
      description = matcher.group(2);
    }

    if (description == null) description = value;

    return Pair.create(value, description);
  }

  private @NotNull Collection<String> doListFrameVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    // Names come from -stack-list-variables for the frame and are collected into a set.
    Response response = sendRequestAndWaitForDone("-stack-list-variables %s --no-values", onThreadAndFrame(threadId, frameIndex));
    GDBTuple variables = response.getResultList().getRequiredTuple("variables");
    return variables.stream()
                    .map(var -> ((GDBTuple)var).getString("name", ""))
                    .collect(Collectors.toSet());
  }

  private @NotNull Pair<Boolean, String> doGetExpressionType(@NotNull String expr,
                                                             long threadId,
                                                             int frameIndex) throws ExecutionException {
    // A blank expression is treated as having a computable, unknown type.
    if (StringUtil.isEmptyOrSpaces(expr)) {
      return Pair.create(true, null);
    }

    String command = createConsoleCommand(String.format("whatis/mt %s", expr), threadId, frameIndex);
    try {
      String output = sendSilentRequestAndWaitForDone("%s", command).getOutput();

      final Matcher m = WHATIS_TYPE_OUTPUT.matcher(output);
      // Group 1 holds the real type when GDB prints one, otherwise group 2 holds the type; line
      // breaks inside it become spaces.
      if (m.matches()) {
        String substring = m.group(1) != null ? m.group(1) : m.group(2);
        return Pair.create(true,
                           StringUtil.convertLineSeparators(substring, " ").trim());
      }

      // Output in any other shape yields an unloadable "<unknown>" type.
      return Pair.create(false, "<unknown>");
    }
    catch (GDBCommandException e) {
      String error = e.getMessage();
      //noinspection SpellCheckingInspection
      if ("value has been optimized out".equals(error)) {
        return Pair.create(false, "<optimized out>");
      }

      return Pair.create(false, "error: " + error);
    }
  }

  /**
   * The variable name identifies the value within a stack frame, so frame address plus name gives
   * a unique key, e.g. "0x7ffe20-count".
   */
  private static @NotNull String makeFVKey(@NotNull String frameAddr, @NotNull String name) {
    // the name of a variable identifies the value within a stack frame
    return frameAddr + "-" + name;
  }

  @Override
  public @NotNull HostMachine getHostMachine() {
    return myStarter.getHostMachine();
  }

  private @NotNull String toEnvPath(@NotNull String path) {
    return myStarter.convertToEnvPath(path);
  }

  /**
   * Default visitor that accepts every child and continues; callers override only the kind they
   * handle.
   */
  private static class StructChildrenVisitor {
    boolean visitRealChild(@NotNull GDBTuple child) throws ExecutionException {
      return true;
    }

    boolean visitFakeChild(@NotNull LLValue fakeChild, int childrenCount) throws ExecutionException, DebuggerCommandException {
      return true;
    }
  }

  protected interface Command<T> {
    @Nullable
    T call() throws ExecutionException, DebuggerCommandException;

    /**
     * Defaults to the general command timeout; evaluation, start and destroy commands override it.
     */
    default long getTimeout() {
      return getTimeoutMs();
    }
  }

  protected interface SuspendedCommand<T> extends Command<T> { }

  /**
   * doExecuteCommand marks these as console commands, which enables multiline prompt detection and
   * exempts them from the prompt check.
   */
  private abstract static class ConsoleCommand<T> extends EvaluationCommand<T> {
    ConsoleCommand(@NotNull String expression) {
      super(expression);
    }
  }

  protected abstract static class EvaluationCommand<T> implements SuspendedCommand<T> {
    private final @NotNull String myExpression;

    public EvaluationCommand(@NotNull String expression) {
      myExpression = expression;
    }

    public @NotNull String getExpression() {
      return myExpression;
    }

    /**
     * Evaluations use their own timeout, and on timeout report the expression that timed out.
     */
    @Override
    public long getTimeout() {
      return getEvaluationTimeoutMs();
    }
  }

  protected interface LoadingCommand extends StartCommand<Void>, VoidCommand { }

  protected interface LaunchCommand extends StartCommand<Integer> { }

  /**
   * Common attach and connect sequence: hold the attach semaphore, attach, wait for the first stop
   * record to release it, select winbreak, report the attach and continue the target.
   */
  protected abstract class AttachConnectCommand implements LaunchCommand {
    @Override
    public @NotNull Integer call() throws ExecutionException, DebuggerCommandException {
      // Lowered before attaching so the stop that follows the attach is consumed by this wait
      // instead of being reported.
      myPendingForAttachNotification.down();
      int pid;
      try {
        pid = attach();
        waitForSemaphore(myPendingForAttachNotification);
      }
      finally {
        // Raised again in every case, so a failed attach does not leave stop handling blocked.
        myPendingForAttachNotification.up();
      }

      // Winbreak is chosen after attaching, when "info target" can report the architecture.
      doSelectWinbreakBinary();

      whenAttached();
      // The program is resumed once the attach is reported.
      sendRequestAndWaitForRunning("-exec-continue");

      return pid;
    }

    protected abstract int attach() throws ExecutionException, DebuggerCommandException;
    protected abstract void whenAttached() throws ExecutionException, DebuggerCommandException;
  }

  /**
   * Per-request hooks called from the output thread for stops that happen while that request is
   * current; returning false keeps the stop from being reported.
   */
  protected interface ThreadPlan {
    ThreadPlan DEFAULT = new ThreadPlan() {};

    @FunctionalInterface
    interface BreakpointHit extends ThreadPlan {
      @Override
      boolean onBreakpointHit(@NotNull StopPlace stopPlace, int breakpointNumber) throws ExecutionException;
    }

    @FunctionalInterface
    interface SteppingFinished extends ThreadPlan {
      @Override
      boolean onSteppingFinished(@NotNull StopPlace stopPlace) throws ExecutionException;
    }

    default boolean onSteppingFinished(@NotNull StopPlace stopPlace) throws ExecutionException {
      return true;
    }

    default boolean onBreakpointHit(@NotNull StopPlace stopPlace, int breakpointNumber) throws ExecutionException {
      return true;
    }
  }

  protected interface StartCommand<T> extends Command<T> {
    @Override
    default long getTimeout() {
      return getLoadTimeoutMs();
    }
  }

  /**
   * Exit commands get a fixed 1500 ms timeout.
   */
  protected interface DestroyCommand extends Command<Boolean> {
    @Override
    default long getTimeout() {
      return 1500;
    }
  }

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
   * Filter over raw MI lines that also receives the command being answered; its result may hold
   * several lines.
   */
  public interface MIResponseFilter extends BiFunction<String, String, String> {
    @Override
    String apply(@NotNull String command, @NotNull String response);
  }
}
