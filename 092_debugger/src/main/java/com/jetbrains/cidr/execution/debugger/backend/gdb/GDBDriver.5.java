package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.FileLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLMissingThread;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolicBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GDBDriver extends DebuggerDriver {
  private final @NotNull DebuggerDriverConfiguration myStarter;
  /**
   * The exclusive thread starts as None. Each thread read takes its frozen flag from the current
   * value.
   */
  private final AtomicReference<@NotNull GDBExclusiveThread> myExclusiveThread = new AtomicReference<>(GDBExclusiveThread.None.INSTANCE);
  private final @NotNull ModuleMap myModuleMap = new ModuleMap();

  private volatile @Nullable LLModule myTargetModule = null;

  private volatile @NotNull Communication myCommunication = new Communication("");
  private ThreadFrameInfoDriverDelegate myThreadFrameInfoDriverDelegate = new ThreadFrameInfoDriverDelegate() {};
  /**
   * This adapts a command with no result to Command<Void>; call always returns null.
   */
  protected interface VoidCommand extends Command<Void> {
    @Override
    default @Nullable Void call() throws ExecutionException, DebuggerCommandException {
      run();
      return null;
    }

    void run() throws ExecutionException, DebuggerCommandException;
  }

  private boolean abort() throws ExecutionException {
    return executeCommandNoUserException(() -> {
      TargetState state = getState();
      // When the target is not ready or has already finished, nothing is killed and the result is
      // false.
      if (state == TargetState.NOT_READY || state == TargetState.FINISHED) {
        return false;
      }

      // The target is stopped before kill is sent.
      doInterruptAndWait();

      try {
        sendSilentRequest("kill").waitFor(GDBResponse.ResultRecord.Type.done);
      }
      catch (GDBCommandException e) {
        // This message means the process had already ended, so the abort counts as not having
        // killed anything, not as an error.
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
      // In prompt mode no exit request is sent, and the result is false.
      boolean sendGdbExit = !isInPromptMode();

      if (sendGdbExit) {
        try {
          // A target that has already finished does not stop the exit request from being sent.
          doInterruptAndWait(true);
        }
        catch (ExecutionFinishedException ignore) {
        }

        // the exit request tears down the communication once sent
        GDBDriver.this.buildRequest("-gdb-exit")
          .tearDownRequest(true)
          .send();
      }
      return sendGdbExit;
    });
  }

  protected interface DestroyCommand extends Command<Boolean> {
    @Override
    default long getTimeout() {
      // Destroy commands wait at most 1500 ms.
      return 1500L;
    }
  }

  @Override
  public @NotNull LLWatchpoint addWatchpoint(long threadId,
                                             int frameIndex,
                                             @NotNull LLValue value,
                                             @NotNull final String expr,
                                             @Nullable LLWatchpoint.Lifetime lifetime,
                                             final @NotNull LLWatchpoint.AccessType accessType)
    throws ExecutionException, DebuggerCommandException {
    LLWatchpoint watchpoint = executeCommand(() -> {
      // A watchpoint cannot be set while the target is running; it must be stopped first.
      if (getState() == TargetState.RUNNING) {
        throw new ExecutionException(GDBBundle.message("error.cannot.set.watchpoint.while.program.running"));
      }
      String watchpointExpression = doGetWatchpointExpression(threadId, frameIndex, lifetime, expr);

      // The expression is passed through stringify before it goes on the MI command line.
      Response response = sendRequestAndWaitForDone("-break-watch %s %s", accessType.getParamString(), stringify(watchpointExpression));
      return readWatchpoint(response.getResultList(), accessType);
    });
    if (watchpoint == null) $$$reportNull$$$0(84);
    return watchpoint;
  }

  private @NotNull String doGetWatchpointExpression(long threadId, int frameIndex, LLWatchpoint.Lifetime lifetime, String expression) throws ExecutionException, DebuggerCommandException {
    if (lifetime == LLWatchpoint.Lifetime.PERSISTENT) {
      // For a persistent watchpoint the expression's address is taken once, so the watch stays on
      // that memory after the expression's scope is gone. If &(x) evaluates to 0x1000, the watched
      // expression becomes *0x1000. The parentheses make & apply to the whole expression.
      final LLValue evaluated = doEvaluate(threadId, frameIndex, "&("+expression+")", null);
      final String value = doLoadVariable(evaluated).data.getValue();
      // An empty value means there is no address to watch.
      if (value.isEmpty()) {
        throw new DebuggerCommandException("Cannot set a watchpoint for this expression");
      }
      expression = "*" + value;
    }
    if (expression == null) $$$reportNull$$$0(85);
    //noinspection ConstantConditions
    return expression;
  }

  private static LLWatchpoint readWatchpoint(GDBTuple resultList,
                                             LLWatchpoint.AccessType accessType) throws ExecutionException {
    GDBTuple tuple = resultList.getRequiredTuple(accessType.getTupleKey());

    return new LLWatchpoint(
      tuple.getRequiredInt("number"),
      tuple.getRequiredString("exp")
    );
  }

  @Override
  public @NotNull AddBreakpointResult addBreakpoint(@NotNull final String path,
                                                    final int line,
                                                    @Nullable final String condition,
                                                    boolean ignoreSourceHash)
    throws ExecutionException, DebuggerCommandException {
    AddBreakpointResult result = executeCommand(() -> {
      // The target is interrupted only when it is running. It is resumed in finally only if this
      // call interrupted it, even when the insert throws.
      final boolean interrupted = doInterruptAndWait();
      try {
        return doInsertBreakpoint(atSourceLine(toEnvPath(path), line), condition);
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
    if (result == null) $$$reportNull$$$0(87);
    return result;
  }

  @Override
  public @NotNull AddBreakpointResult addAddressBreakpoint(final @NotNull Address address, @Nullable final String condition)
    throws ExecutionException, DebuggerCommandException {
    AddBreakpointResult result = executeCommand(() -> {
      final boolean interrupted = doInterruptAndWait();
      try {
        return doInsertAddressBreakpoint(address, condition);
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
    if (result == null) $$$reportNull$$$0(89);
    return result;
  }

  public String interruptAndExecuteConsole(@NotNull final String command) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      final boolean interrupted = doInterruptAndWait();
      try {
        // The console command runs while the target is stopped, and the target is resumed
        // afterwards only if this call stopped it.
        final String miCommand = createConsoleCommand(command);
        return sendSilentRequestAndWaitForDone("%s", miCommand).getOutput();
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
  }

  private @NotNull AddBreakpointResult doInsertBreakpoint(final @NotNull String location,
                                                         final @Nullable String condition) throws ExecutionException, DebuggerCommandException {
    GDBTuple resultList = doGdbBreakInsert(location, condition, false);
    return readBreakpoint(resultList);
  }

  private @NotNull AddBreakpointResult doInsertAddressBreakpoint(final @NotNull Address address, final @Nullable String condition)
    throws ExecutionException, DebuggerCommandException {
    GDBTuple resultList = sendRequestAndWaitForDone("-break-insert %s *%s", withCondition(condition),
                                                    address.toString())
      .getResultList();
    return readBreakpoint(resultList);
  }

  private @NotNull GDBTuple doGdbBreakInsert(@NotNull String location, @Nullable String condition, boolean temporary)
    throws ExecutionException, GDBCommandException {
    // -f makes GDB create a pending breakpoint when the location is not known yet, and -t makes
    // the breakpoint temporary. Flags that are absent become empty strings.
    final Response response = sendRequestAndWaitForDone("-break-insert -f %s %s %s",
                                                        temporary ? "-t" : "", withCondition(condition), location);
    final GDBTuple resultList = response.getResultList();
    if (resultList == null) $$$reportNull$$$0(94);
    return resultList;
  }

  @Override
  public @NotNull LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint)
    throws ExecutionException, DebuggerCommandException {
    LLSymbolicBreakpoint breakpoint =
      executeCommand(() -> doInsertSymbolicBreakpoint(symBreakpoint.getPattern(), symBreakpoint.getCondition(), false));
    if (breakpoint == null) $$$reportNull$$$0(96);
    return breakpoint;
  }

  private @NotNull LLSymbolicBreakpoint doInsertSymbolicBreakpoint(@NotNull String function, @Nullable String condition, boolean temporary)
    throws ExecutionException, DebuggerCommandException {
    final GDBTuple bkpt = doGdbBreakInsert(atFunction(function), condition, temporary).getRequiredTuple("bkpt");
    int number = bkpt.getRequiredInt("number");
    return new LLSymbolicBreakpoint(number);
  }

  @Override
  public void removeCodepoints(@NotNull Collection<Integer> ids) throws ExecutionException, DebuggerCommandException {
    executeCommand((VoidCommand)() -> {
      final boolean interrupted = doInterruptAndWait();
      try {
        // Ids are deleted one by one. If one delete throws, the ids after it stay in place, but
        // the target is still resumed.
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

  private static @Nullable LLBreakpointLocation readBreakpointLocation(final @NotNull GDBTuple info, @NotNull String id) {
    final String addr = info.getString("addr");
    // A pending breakpoint has no file and line yet, so its location comes from the "pending"
    // field.
    final boolean pending = "<PENDING>".equals(addr);

    FileLocation location = info.getLocation("fullname", "line");
    if (location == null && pending) {
      location = info.getLocation("pending");
    }

    Address address = info.getAddress("addr");
    // A location whose address cannot be read is dropped.
    if (address == null) {
      return null;
    }
    return new LLBreakpointLocation(id, address, location);
  }

  private static @NotNull AddBreakpointResult readBreakpoint(final @NotNull GDBTuple info) throws ExecutionException, DebuggerCommandException {
    final Pair<GDBTuple, List<GDBTuple>> breakpointWithLocations =
      info.getWithSuccessors("bkpt", GDBTuple.class);
    final GDBTuple breakpointTuple = breakpointWithLocations.first;
    final List<GDBTuple> multipleLocationTuples = breakpointWithLocations.second;

    if (breakpointTuple == null) {
      // With no bkpt tuple, the line has no code to break on.
      throw new DebuggerCommandException("No code at this line");
    }

    // GDB breakpoint number is an integer, but its locations are numbered like 2.1
    final int number = breakpointTuple.getRequiredInt("number");

    final String addr = breakpointTuple.getString("addr");
    // A breakpoint with several locations reports "<MULTIPLE>" as its address. Each location then
    // comes in a following tuple with its own number, such as "2.1".
    final boolean multipleLocations = "<MULTIPLE>".equals(addr) && !multipleLocationTuples.isEmpty();

    final List<LLBreakpointLocation> locations;
    if (multipleLocations) {
      locations = new SmartList<>();
      for (final GDBTuple locTuple : multipleLocationTuples) {
        final String locId = locTuple.getRequiredString("number");
        final LLBreakpointLocation location = readBreakpointLocation(locTuple, locId);
        if (location != null) {
          locations.add(location);
        }
      }
    }
    else {
      // A single location gets the number of its breakpoint followed by ".1"; for example,
      // breakpoint 3 gives "3.1".
      final String locId = number + ".1";
      final LLBreakpointLocation location = readBreakpointLocation(breakpointTuple, locId);
      if (location != null) locations = Collections.singletonList(location);
      else locations = Collections.emptyList();
    }

    final FileLocation originalLocation = breakpointTuple.getLocation("original-location");

    final String origFilePath = originalLocation != null ? originalLocation.getPath() : "<address>";
    final int origLine = originalLocation != null ? originalLocation.getLine() : 0;

    final String condition = breakpointTuple.getString("cond");

    return new AddBreakpointResult(new LLBreakpoint(number, origFilePath, origLine, condition), locations);
  }

  private @NotNull StopPlace doReadStopPlace(@NotNull final GDBTuple stopTuple) throws ExecutionException, DebuggerCommandException {
    final Integer optionalThreadId = stopTuple.getInteger("thread-id", null);
    // A stop record without a thread id gets a placeholder thread and an empty frame 0, and no
    // return value is read.
    if (optionalThreadId == null) {
      final LLThread thread = new LLMissingThread();
      final LLFrame frame = new LLFrame(0, null, null, null, 0, 0L, null, false, false, null);
      return new StopPlace(thread, frame);
    }
    final int threadId = optionalThreadId;

    // The current communication is captured before the thread lookup and put back after it, so the
    // lookup's requests leave the same communication in place for the rest of the stop handling.
    final Communication savedCommunication = myCommunication;
    final LLThread thread = doGetThread(threadId);
    myCommunication = savedCommunication;

    final GDBTuple frameTuple = stopTuple.getRequiredTupleOrThrow("frame", () -> new ExecutionException(
      GDBBundle.message("error.cannot.read.stop.place", stopTuple)));

    final LLFrame frame = doReadFrame(0, frameTuple);

    return new StopPlace(thread, frame, doReadReturnValue(stopTuple, threadId, frame.getIndex()));
  }

  private @Nullable LLValue doReadReturnValue(final @NotNull GDBTuple stopTuple,
                                              final long threadId,
                                              int frameIndex
  ) throws ExecutionException, DebuggerCommandException {
    // A return value is only read for the top frame.
    if (frameIndex != 0) {
      return null;
    }
    final String returnVarName = stopTuple.getString("gdb-result-var");
    // GDB names the return-value variable only after some stops; a missing or blank name means
    // there is no value.
    if (returnVarName == null || returnVarName.isBlank()) {
      return null;
    }

    final String frameAddress = doGetFrameAddr(threadId, 0);
    return doLoadFrameVariable(returnVarName, threadId, 0, frameAddress);
  }

  private @NotNull CompletableFuture<StopPlace> doReadStopPlaceAsync(final @NotNull GDBTuple stopTuple) {
    var future = myThreadFrameInfoDriverDelegate.doReadStopPlaceAsync(myBridge, this, stopTuple);
    if (future == null) $$$reportNull$$$0(105);
    return future;
  }

  private @NotNull CompletableFuture<@Nullable Pair<LLThread, LLFrame>> doReadSelectedFrameChangedAsync(final @NotNull GDBTuple resultTuple) {
    final CompletableFuture<Pair<LLThread, LLFrame>> future = executeAsyncCommand(() -> {
      final int threadId = resultTuple.getRequiredInt("id");

      final GDBTuple frameInfo = resultTuple.getTuple("frame");
      if (frameInfo == null) return null;

      final Integer frameIdx = frameInfo.getInteger("level", null);
      // Records without a frame are also dropped, and the future yields null.
      if (frameIdx == null) return null; // omit "=thread-selected" records without level

      return new Pair<>(doGetThread(threadId), doReadFrame(frameIdx, frameInfo));
    }).handle((result, throwable) -> {
      if (throwable != null) {
        CidrDebuggerLog.LOG.error(throwable);
      }

      return result;
    });
    if (future == null) $$$reportNull$$$0(107);
    return future;
  }

  @Override
  public @NotNull List<LLThread> getThreads() throws ExecutionException, DebuggerCommandException {
    List<LLThread> threads = myThreadFrameInfoDriverDelegate.getThreads(myBridge, this);
    if (threads == null) $$$reportNull$$$0(108);
    return threads;
  }

  private @NotNull List<LLThread> doGetThreads() throws ExecutionException, DebuggerCommandException {
    final Response response = sendRequestAndWaitForDone("-thread-info");
    //noinspection unchecked
    final List<GDBTuple> threads = (List<GDBTuple>)(List<?>)response.getResultList().getRequiredTuple("threads");
    final List<LLThread> result = new ArrayList<>(threads.size());
    for (GDBTuple each : threads) {
      result.add(doReadThreadInfo(each, myExclusiveThread.get()));
    }
    // Threads are returned sorted by id in ascending order.
    result.sort(Comparator.comparingLong(LLThread::getId));
    if (result == null) $$$reportNull$$$0(109);
    return result;
  }

  private @NotNull LLThread doGetThread(int threadId) throws DebuggerCommandException, ExecutionException {
    final Response response = sendRequestAndWaitForDone("-thread-info %d", threadId);
    //noinspection unchecked
    final List<GDBTuple> threads = (List<GDBTuple>)(List<?>)response.getResultList().getRequiredTuple("threads");
    // Asking for one id must return exactly one thread tuple.
    if (threads.size() != 1) {
      throw new ExecutionException(GDBBundle.message("error.cannot.get.thread.info.by.id", threadId));
    }
    return doReadThreadInfo(threads.get(0), myExclusiveThread.get());
  }

  private static @NotNull LLThread doReadThreadInfo(final @NotNull GDBTuple threadTuple, final @NotNull GDBExclusiveThread exclusiveThread) throws ExecutionException {
    final int id = threadTuple.getRequiredInt("id");
    final String name = threadTuple.getString("name");
    @NonNls final String state = threadTuple.getRequiredString("state");

    String tid = threadTuple.getString("target-id");
    if (tid != null) {
      // The "Thread " prefix is removed; for example, "Thread 12" becomes "12".
      tid = extractThreadId(tid);
    }
    boolean frozen = exclusiveThread.isFrozen(id);

    // The state is upper-cased, so "stopped" becomes "STOPPED".
    return new LLThread(id, StringUtil.toUpperCase(state), null, name, tid, frozen);
  }

  private static @NotNull String extractThreadId(@NotNull String tid) {
    tid = StringUtil.trimStart(tid, "Thread ");
    if (tid == null) $$$reportNull$$$0(113);
    //noinspection ConstantConditions
    return tid;
  }

  @Override
  public @NotNull ResultList<LLFrame> getFrames(final @NotNull LLThread thread,
                                                final int from, final int count,
                                                final boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    ResultList<LLFrame> frames = myThreadFrameInfoDriverDelegate.getFrames(myBridge, thread, from, count, untilFirstLineWithCode);
    if (frames == null) $$$reportNull$$$0(115);
    return frames;
  }

  private @NotNull ResultList<LLFrame> doGetFrames(final long threadId,
                                                   final int from,
                                                   final int count,
                                                   final boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    // MI treats the high frame bound as inclusive, so this asks for up to count + 1 frames; for
    // example, from=0 and count=20 asks for levels 0 through 20. The extra frame is never returned
    // and only tells whether more frames exist.
    final Response response = sendRequest("-stack-list-frames --thread %d %d %d", threadId, from, from + count).waitFor();
    final GDBTuple stack = response.getResultList().getTuple("stack");
    final List<GDBTuple> frames = stack == null ? null : stack.getAll("frame", GDBTuple.class);
    String msg = response.getGDBErrorMessage();

    if (frames == null) {
      // Asking for frames past the bottom of the stack gives this error, and it is reported as an
      // empty list rather than a failure.
      if (msg != null && msg.contains(" Not enough frames in stack")) {
        // GDB raw error, report an empty list instead
        ResultList<LLFrame> list = ResultList.empty();
        if (list == null) $$$reportNull$$$0(116);
        return list;
      }
      throw new DebuggerCommandException(msg != null ? msg : "Cannot collect frames");
    }

    // The frames were returned, so any error message that came with them is only shown as a
    // warning.
    if (msg != null) {
      warnUser(msg);
    }

    final List<LLFrame> result = new ArrayList<>(frames.size());

    // At most count frames are kept, even when GDB returns the extra one.
    for (int i = 0, Max = Math.min(frames.size(), count); i < Max; i++) {
      final GDBTuple each = frames.get(i);
      final LLFrame frame = doReadFrame(each.getRequiredInt("level"), each);

      result.add(frame);

      // The first frame with a source line is still included before the loop stops.
      if (untilFirstLineWithCode && frame.getLine() != -1)
        break;
    }

    // This is true when the extra frame came back, or when the loop stopped early at a line with
    // code.
    boolean hasMore = result.size() < frames.size();
    ResultList<LLFrame> list = ResultList.create(result, hasMore);
    if (list == null) $$$reportNull$$$0(117);
    return list;
  }

  private @NotNull LLFrame doReadFrame(int level, final @NotNull GDBTuple frameTuple) {
    String func = frameTuple.getString("func");
    final String addrStr = frameTuple.getString("addr");
    final String fullname = frameTuple.getString("fullname");
    // The full name is preferred over the short file name, and the path is converted to a local
    // one.
    String file = myStarter.convertToLocalPath(fullname != null ? fullname : frameTuple.getString("file"));
    String module = frameTuple.getString("from");
    int line = -1;
    if (file != null) {
      // convert the reported line to a zero-based one
      line = frameTuple.getInt("line", 0) - 1;
    }

    Address addr = Address.NULL;
    if (addrStr != null) {
      try {
        // An address that cannot be parsed is logged, and the frame keeps Address.NULL.
        addr = parseAddress(addrStr);
      }
      catch (ExecutionException e) {
        CidrDebuggerLog.LOG.warn(e);
      }
    }

    // The module is looked up by address only when GDB gave none. If the module map has no match,
    // the target module is used.
    if (module == null && !addr.isNull()) {
      final LLModule mod = myModuleMap.findModuleByAddress(addr);
      if (mod != null) {
        module = mod.getPath();
      } else {
        final LLModule targetModule = myTargetModule;
        if (targetModule != null) {
          module = targetModule.getPath();
        }
      }
    }
    if (module != null) {
      // Only the file name of the module path is kept.
      module = PathUtil.getFileName(module);
    }

    if (func != null) {
      // Everything up to and including the first '!' is removed; for example, "lib.so!main"
      // becomes "main". A name without '!' stays unchanged because indexOf returns -1.
      func = func.substring(func.indexOf('!') + 1);
    }

    // "??" marks an unknown function and is stored as null.
    return new LLFrame(level, "??".equals(func) ? null : func, file, null, line, addr, null, false, false, module);
  }
}
