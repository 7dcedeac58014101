/*
 * Checks how a debugger backend reports threads in small multithreaded test programs: thread
 * lists, ids, display names and states, per-thread frames and variables, stepping, and console
 * evaluation on a chosen thread. Each test registers a handler that completes a FutureResult on a
 * stop. It then loads a named app, sets breakpoints at lines from the project markup, starts the
 * inferior, and alternates waitFor with resume. Thread numbering is measured against
 * mainThreadID(). The two private helpers look for a thread other than the stopped one whose stack
 * holds a main_threads frame; with LLDB on Linux they fall back to a clone frame.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.FutureResult;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver.StopPlace;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;

import java.util.List;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.CidrDebugProjectMarkup.TARGET_FOR_THREADS;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertUnorderedLLValues;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitFor;

/**
 * The generic parameters tie the project, execution and debugging fixtures together, and the
 * markup type is fixed to CidrDebugProjectMarkup so that the FILE_THREADS and LINE_* constants are
 * available to every test.
 */
public abstract class CidrDebuggerDriverThreadsTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>
  > extends CidrDebuggerTestCase<PROJECT_FIXTURE,
  EXECUTION_FIXTURE,
  DEBUGGING_FIXTURE,
  CidrDebugProjectMarkup> {

  public CidrDebuggerDriverThreadsTestCase(DebuggerDriverKind backend, String fixtureProjectFileRelativePath) {
    // TARGET_FOR_THREADS is passed for every subclass, so every test builds the threads target of
    // the given fixture project.
    super(backend, TARGET_FOR_THREADS, new CidrTestProjectDescription(fixtureProjectFileRelativePath));
  }

  @NotNull
  @Override
  protected CidrDebugProjectMarkup createProjectMarkup(@NotNull VirtualFile projectDir) throws Exception {
    // A fresh markup is built over the project directory; the tests read only its FILE_THREADS
    // path and line constants.
    return new CidrDebugProjectMarkup(projectDir);
  }

  /**
   * The app starts two threads, and the test stops before they start, while they run and after
   * they exit. With one listed thread at the first stop, the lists must have 3 and then 1 entries.
   */
  public void testCollectingThreads() throws Exception {

    // The handler and the test body share this future; the body waits on it again after each
    // resume.
    final FutureResult<StopPlace> stopped = new FutureResult<>();

    // Only breakpoint stops are handled; every other driver event goes to the no-op handler.
    startDriver(new NullHandler() {
      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }
    });

    loadApp("fork_2_threads");

    // All three breakpoints are added before myInferior.start(), so the very first stop is already
    // one of them.
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREADS_NOT_STARTED);
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREADS_STARTED);
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREADS_EXITED);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREADS_NOT_STARTED);

    List<LLThread> notStartedThreads = myDriver.getThreads();
    assertContainsElements(notStartedThreads, stopPlace.thread);

    myDriver.resume();
    stopPlace = waitFor(stopped);
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREADS_STARTED);

    List<LLThread> startedThreads = myDriver.getThreads();
    // Two more threads than at the first stop, because both forked threads are alive at this line.
    assertSize(notStartedThreads.size() + 2, startedThreads);
    assertContainsElements(startedThreads, stopPlace.thread);

    myDriver.resume();
    stopPlace = waitFor(stopped);
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREADS_EXITED);

    List<LLThread> exitedThreads = myDriver.getThreads();
    // Once the threads have exited, the count must be back to the first-stop baseline.
    assertSize(notStartedThreads.size(), exitedThreads);
    assertContainsElements(exitedThreads, stopPlace.thread);
  }

  public void testBreakpointInsideThread() throws Exception {

    final FutureResult<StopPlace> stopped = new FutureResult<>();

    startDriver(new NullHandler() {
      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }
    });

    loadApp("fork_thread");

    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_FUNC_INNER);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_FUNC_INNER);

    // In the forked thread's frame exactly thread_param and local must be visible, in any order.
    assertUnorderedLLValues(myDriver.getVariables(stopPlace.thread.getId(), stopPlace.frame.getIndex()), "thread_param", "local");
  }

  /**
   * Each thread in the chain stops once on entry and once on exit, and its id must follow the main
   * thread's numbering.
   */
  public void testCollectedThreadIds() throws Exception {

    final FutureResult<StopPlace> stopped = new FutureResult<>();

    // The two loops below expect exactly this many entry stops and this many exit stops.
    final int nrForkedThreads = 3;

    startDriver(new NullHandler() {
      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }
    });

    loadApp("fork_3_threads_chain");

    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_CHAIN_MAIN);
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_CHAIN_ENTERED);
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_CHAIN_EXITED);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_CHAIN_MAIN);

    List<LLThread> baseThreads = myDriver.getThreads();

    // this is platform specific, main thread may be obscured by other threads which are system specific;
    // assert that current thread is main to situate (i)th thread
    final int nrBaseThreads = baseThreads.size() + mainThreadID() - 1;

    assertContainsElements(baseThreads, stopPlace.thread);
    // The stopped thread must be the main thread, or the offset built from mainThreadID() would
    // not place the forked ids.
    assertEquals(mainThreadID(), stopPlace.thread.getId());

    myDriver.resume();

    // Entry phase: the i-th stop at the entry line must be a new thread, absent from baseThreads,
    // with id nrBaseThreads+i.
    for (int i = 1; i <= nrForkedThreads; ++i) {
      stopPlace = waitFor(stopped);

      assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_CHAIN_ENTERED);

      List<LLThread> allThreads = myDriver.getThreads();
      assertSize(nrBaseThreads + i, allThreads);
      assertContainsElements(allThreads, stopPlace.thread);
      assertDoesntContain(baseThreads, stopPlace.thread);

      assertEquals(nrBaseThreads + i, stopPlace.thread.getId());

      myDriver.resume();
    }

    // Exit phase counts down, so the first stop at the exit line must come from the last created
    // thread (id nrBaseThreads+3) and the list must shrink by one each time.
    for (int i = nrForkedThreads; i >= 1; --i) {
      final StopPlace stopPlace1 = waitFor(stopped);
      assertFrame(stopPlace1.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_CHAIN_EXITED);

      final List<LLThread> allThreads = myDriver.getThreads();
      assertSize(nrBaseThreads + i, allThreads);
      assertContainsElements(allThreads, stopPlace1.thread);
      assertDoesntContain(baseThreads, stopPlace1.thread);

      assertEquals(nrBaseThreads + i, stopPlace1.thread.getId());

      myDriver.resume();
    }
  }

  /**
   * Display names must begin with "Thread-" and the expected id, and every stopped thread must
   * report the state string "STOPPED".
   */
  public void testCollectedThreadNames() throws Exception {

    final FutureResult<StopPlace> stopped = new FutureResult<>();

    final int nrForkedThreads = 3;

    startDriver(new NullHandler() {
      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }
    });

    loadApp("fork_3_threads_chain");

    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_CHAIN_MAIN);
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_CHAIN_ENTERED);
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_CHAIN_EXITED);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_CHAIN_MAIN);

    // this is platform specific, main thread may be obscured by other threads which are system specific
    assertMatches(stopPlace.thread.getDisplayName(), "^Thread-" + mainThreadID() + "\\b.*$");
    assertEquals("STOPPED", stopPlace.thread.getState());

    List<LLThread> baseThreads = myDriver.getThreads();
    // This uses the same offset formula as testCollectedThreadIds, so the forked thread i is
    // expected to be named after id nrBaseThreads+i.
    final int nrBaseThreads = baseThreads.size() + mainThreadID() - 1;
    assertContainsElements(baseThreads, stopPlace.thread);

    myDriver.resume();

    for (int i = 1; i <= nrForkedThreads; ++i) {
      stopPlace = waitFor(stopped);

      assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_CHAIN_ENTERED);

      // The \b after the number keeps "Thread-2" from matching a name such as "Thread-23".
      assertMatches(stopPlace.thread.getDisplayName(), "^Thread-" + (nrBaseThreads + i) + "\\b.*$");

      final List<LLThread> allThreads = myDriver.getThreads();
      // removeAll changes the list that getThreads returned and relies on LLThread equality, which
      // leaves only the forked threads.
      allThreads.removeAll(baseThreads);

      assertContainsElements(allThreads, stopPlace.thread);

      for (LLThread thread : allThreads) {
        assertMatches(thread.getDisplayName(), "^Thread-\\d+\\b.*$");
        assertEquals("STOPPED", thread.getState());
      }

      // After removing the base threads, exactly i forked threads must remain at the i-th entry
      // stop.
      assertSize(i, allThreads);

      myDriver.resume();
    }

    // These exit stops mirror the entry loop, but count down and keep the name and state checks.
    for (int i = nrForkedThreads; i >= 1; --i) {
      final StopPlace stopPlace1 = waitFor(stopped);
      assertFrame(stopPlace1.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_CHAIN_EXITED);

      assertMatches(stopPlace1.thread.getDisplayName(), "^Thread-" + (nrBaseThreads + i) + "\\b.*$");

      final List<LLThread> allThreads = myDriver.getThreads();
      allThreads.removeAll(baseThreads);
      assertContainsElements(allThreads, stopPlace1.thread);

      for (LLThread thread : allThreads) {
        assertMatches(thread.getDisplayName(), "^Thread-\\d+\\b.*$");
        assertEquals("STOPPED", thread.getState());
      }

      // One forked thread fewer remains at each later exit stop, down to 1 at the last.
      assertSize(i, allThreads);

      myDriver.resume();
    }
  }

  /**
   * The stopped thread's stack must contain forked_thread_func, and another thread must show
   * main_threads (or the clone fallback).
   */
  public void testCollectingThreadFrames() throws Exception {

    final FutureResult<StopPlace> stopped = new FutureResult<>();

    startDriver(new NullHandler() {
      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }
    });

    loadApp("fork_thread");
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_FUNC_INNER);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);

    // findFrame looks through the list that getFrames returns for arguments 0 and 100, for a
    // function name containing forked_thread_func.
    assertNotNull(findFrame(myDriver.getFrames(stopPlace.thread.getId(), 0, 100).list, "forked_thread_func"));

    // The returned pair is not used; the call is made for its failure when no main thread is
    // found.
    checkAndGetMainThreadAndFrame(stopPlace);
  }

  public void testCollectingThreadVariables() throws Exception {

    final FutureResult<StopPlace> stopped = new FutureResult<>();

    final FutureResult<Boolean> validOutputReceived = new FutureResult<>();

    final Pattern consolePattern = Pattern.compile(".*\\$\\d = \\d.*", Pattern.DOTALL);

    startDriver(new NullHandler() {
      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }

      @Override
      public void handleDebuggerOutput(@NotNull String text, @NotNull Key type) {
        if (consolePattern.matcher(text).matches()) {
          validOutputReceived.set(true);
        }
      }
    });

    loadApp("fork_thread");
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_FUNC_INNER);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);

    // First the variables of the stopped forked frame are read.
    assertUnorderedLLValues(myDriver.getVariables(stopPlace.thread.getId(), stopPlace.frame.getIndex()), "thread_param", "local");

    Pair<LLThread, LLFrame> pair = fetchDataFromMainThread(stopPlace);

    // Then the main thread's frame, found by the helper, must show argc, argv and i, which shows
    // that variables are read per thread and frame.
    assertUnorderedLLValues(myDriver.getVariables(pair.first.getId(), pair.second.getIndex()), "argc", "argv", "i");
  }

  /**
   * The test checks that stepOut acts on the thread that hit the breakpoint, even after another
   * thread was inspected.
   */
  public void testSteppingInsideStoppedThread() throws Exception {

    final FutureResult<StopPlace> stopped = new FutureResult<>();

    // Interrupt and breakpoint stops both complete the same future, so the step-out stop is caught
    // either way.
    startDriver(new NullHandler() {
      @Override
      public void handleInterrupted(@NotNull StopPlace stopPlace) {
        stopped.set(stopPlace);
      }

      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }
    });

    loadApp("fork_thread");
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_FUNC_INNER);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);
    assertNotNull(stopPlace);

    // Reading the main thread's variables before the step makes the test show that this inspection
    // does not change the stepping thread.
    fetchDataFromMainThread(stopPlace);

    myDriver.stepOut();

    // The id is saved first, because stopPlace is replaced by the next stop.
    final long originalThreadId = stopPlace.thread.getId();
    stopPlace = waitFor(stopped);

    assertNotNull(stopPlace);
    assertEquals(originalThreadId, stopPlace.thread.getId());
  }

  /**
   * Console evaluation runs with no explicit context, then on the forked thread, then on main. A
   * final call with no context checks that the default context still evaluates local rather than
   * staying on main.
   */
  public void testEvaluateOnCorrectThread() throws Exception {

    final FutureResult<StopPlace> stopped = new FutureResult<>();

    final FutureResult<Boolean> validOutputReceived = new FutureResult<>();

    // The pattern matches output that contains something like "$1 = 7" anywhere in the text;
    // DOTALL lets ".*" run across line breaks.
    final Pattern consolePattern = Pattern.compile(".*\\$\\d = \\d.*", Pattern.DOTALL);

    startDriver(new NullHandler() {
      @Override
      public void handleBreakpoint(@NotNull StopPlace stopPlace, int breakpointNumber) {
        stopped.set(stopPlace);
      }

      @Override
      public void handleDebuggerOutput(@NotNull String text, @NotNull Key type) {
        if (consolePattern.matcher(text).matches()) {
          validOutputReceived.set(true);
        }
      }
    });

    loadApp("fork_thread");
    myDriver.addBreakpoint(myProjectMarkup.FILE_THREADS.getPath(), myProjectMarkup.LINE_THREAD_FUNC_INNER);

    myInferior.start();

    StopPlace stopPlace = waitFor(stopped);

    Pair<LLThread, LLFrame> mainThreadAndFrame = fetchDataFromMainThread(stopPlace);

    myDriver.executeConsoleCommand("print local");
    // Each command must produce matching output within the 1000 timeout given to waitFor, or the
    // comparison with TRUE fails.
    assertEquals(Boolean.TRUE, waitFor(validOutputReceived, 1000));

    myDriver.executeConsoleCommand(stopPlace.thread.getId(), stopPlace.frame.getIndex(), "print local");
    assertEquals(Boolean.TRUE, waitFor(validOutputReceived, 1000));

    // argc exists only in the main thread's frame, so this evaluation succeeds only if the given
    // thread and frame are honoured.
    myDriver.executeConsoleCommand(mainThreadAndFrame.first.getId(), mainThreadAndFrame.second.getIndex(), "print argc");
    assertEquals(Boolean.TRUE, waitFor(validOutputReceived, 1000));

    myDriver.executeConsoleCommand("print local");
    assertEquals(Boolean.TRUE, waitFor(validOutputReceived, 1000));
  }

  /**
   * The helper finds the main thread and frame, then reads their variables and discards the
   * result, so the driver has worked on a thread other than the stopped one.
   */
  private Pair<LLThread, LLFrame> fetchDataFromMainThread(StopPlace stopPlace) throws ExecutionException, DebuggerCommandException {
    Pair<LLThread, LLFrame> threadAndFrame = checkAndGetMainThreadAndFrame(stopPlace);

    LLThread otherThread = threadAndFrame.first;

    myDriver.getVariables(otherThread.getId(), threadAndFrame.second.getIndex());

    return threadAndFrame;
  }

  @NotNull
  private Pair<LLThread, LLFrame> checkAndGetMainThreadAndFrame(StopPlace stopPlace) throws ExecutionException, DebuggerCommandException {
    // These hold the clone fallback, used only if no thread has a main_threads frame.
    LLThread cloneThread = null;
    LLFrame cloneFrame = null;
    List<LLThread> threads = myDriver.getThreads();
    for (LLThread thread : threads) {
      // The stopped thread is skipped, so the result is always a different thread.
      if (thread.getId() == stopPlace.thread.getId()) continue;

      List<LLFrame> frames = myDriver.getFrames(thread.getId(), 0, 100).list;
      LLFrame frame = findFrame(frames, "main_threads");
      if (frame != null) {
        return Pair.create(thread, frame);
      }
      else if (SystemInfo.isLinux && myBackend == DebuggerDriverKind.LLDB && cloneFrame == null) {
        // With LLDB on Linux the main thread may not be found;
        // accept the cloned thread as a fallback.
        cloneFrame = findFrame(frames, "(__)?clone");
        // cloneThread is overwritten for each candidate while cloneFrame stays null, so the pair
        // kept is the first thread whose stack had a clone or __clone frame.
        cloneThread = thread;
      }
    }
    // The fallback is used only after every thread was checked and none had main_threads.
    if (cloneFrame != null) {
      return Pair.create(cloneThread, cloneFrame);
    }

    fail("Main thread not found among " + threads);
    // fail throws an AssertionError, so this return is never reached; it only satisfies the
    // compiler.
    return Pair.empty();
  }

  @Nullable
  private static LLFrame findFrame(@NotNull List<LLFrame> frames, @RegExp String functionName) {
    // functionName is put into a regex between ".*" on both sides, so any function name containing
    // a match counts; the first such frame in list order is returned, and null if none matches.
    return frames.stream()
      .filter(it -> it.getFunction().matches(".*" + functionName + ".*"))
      .findFirst().orElse(null);
  }
}
