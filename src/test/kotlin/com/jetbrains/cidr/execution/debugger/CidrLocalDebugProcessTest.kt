/*
 * Runs a small threaded C program under the debugger end to end, along two paths. `debug` starts a
 * debug session on the opened project and hands the test the session, a blocking reader of stop
 * positions and the console text. `launch` runs the configuration through `runConfiguration`, with
 * actions performed at each stop, and captures everything printed to System.out. Both go through
 * `withProject`, which writes the sources, CMake file and a workspace holding one line breakpoint,
 * then opens and builds the project. It also restores `idea.home.path`, which it points at
 * `stubs/home` for the run.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.cidr.execution.debugger.actions.ShowInMemoryViewAction
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrWatchpointType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * The debug run of a CMake target, with the default toolchain's GDB (the bundled one, whose stand-in runs the machine's
 * gdb) and the line breakpoint the project keeps: stops, frames, values, stepping, watchpoints, output and exit code.
 */
class CidrLocalDebugProcessTest {
  /**
   * Line numbers matter here: 10 is the pthread_create call, 11 the join, 12 the addition and 13
   * the printf. The worker adds p.x = 3 to counter, then main adds answer = 42, so the program
   * prints "counter 45" and returns 7. On a little-endian machine, total = 300 (0x12c) is stored
   * as 2c 01 00 00 followed by zeros, and mark = 5 as 05 00 00 00.
   */
  private val source = """
    #include <pthread.h>
    #include <stdio.h>
    struct point { int x; int y; };
    long total = 300; char pad[8192] = { 1 }; int mark = 5, counter = 0;
    static void *worker(void *arg) { counter += ((struct point *)arg)->x; return NULL; }
    int main(void) {
      struct point p = { 3, 4 };
      pthread_t t;
      int answer = 42;
      pthread_create(&t, NULL, worker, &p);
      pthread_join(t, NULL);
      counter = counter + answer;
      printf("counter %d\n", counter);
      return 7;
    }
  """.trimIndent() + "\n"

  /** Opens the CMake project of the program, built, with a breakpoint at line 10, for [use]. */
  private fun <T> withProject(dir: Path, source: String = this.source, use: (Project) -> T): T {
    // `assumeTrue` skips rather than fails the test when gdb, cmake or gcc is not an executable
    // file in some PATH folder.
    assumeTrue(listOf("gdb", "cmake", "gcc").all { tool -> System.getenv("PATH").split(File.pathSeparator).any { File(it, tool).canExecute() } })
    dir.resolve("main.c").writeText(source)
    // Passing -g and -O0 keeps debug info and unoptimized locals, so answer is visible and steps
    // follow source lines; -pthread is needed for the worker thread.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nset(CMAKE_C_FLAGS \"-g -O0 -pthread\")\nadd_executable(hello main.c)\n")
    dir.resolve(".idea").createDirectories().resolve("workspace.xml").writeText(
      """<project version="4"><component name="XDebuggerManager"><breakpoint-manager><breakpoints>
         <line-breakpoint enabled="true" type="com.jetbrains.cidr.execution.debugger.OCBreakpointType">
         <url>file://${'$'}PROJECT_DIR${'$'}/main.c</url><line>9</line></line-breakpoint>
         </breakpoints></breakpoint-manager></component></project>""")
    // The previous value is kept so the finally block can put it back, or clear the property if
    // there was none.
    val home = System.getProperty("idea.home.path")
    // The path is resolved against the working directory of the test run.
    System.setProperty("idea.home.path", File("stubs/home").absolutePath)
    startApplication(emptyList())
    val project = openProject(dir)
    // `cmake --build` builds only an already configured tree, so cmake-build-debug has to exist
    // once the project is open. `waitFor` blocks until the build ends, but its exit code is not
    // looked at.
    ProcessBuilder("cmake", "--build", dir.resolve("cmake-build-debug").toString()).inheritIO().start().waitFor()
    try {
      return use(project)
    }
    finally {
      if (home == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", home)
    }
  }

  /** Debugs the program with a breakpoint at line 10; [check] gets the session, the next stop ("file:line") and the output. */
  private fun debug(dir: Path, check: (XDebugSession, () -> String, StringBuffer) -> Unit) = withProject(dir) { project ->
    val stops = LinkedBlockingQueue<String>()
    // Output is a StringBuffer because the process listener appends from its own thread while the
    // test thread reads it.
    val output = StringBuffer()
    // The listener is subscribed before the run starts so it sees this run's process start. It is
    // disconnected after `execute`, but the listeners already added to that process stay in place.
    val connection = project.messageBus.connect()
    connection.subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun processStarted(debugProcess: XDebugProcess) {
        debugProcess.processHandler.addProcessListener(object : ProcessListener {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            output.append(event.text)
          }
        })
        debugProcess.session.addSessionListener(object : XDebugSessionListener {
          override fun sessionPaused() {
            // `currentPosition` counts lines from zero, so 1 is added to match editor numbering,
            // as in "main.c:10". A null position gives "null:null".
            stops.add(debugProcess.session.currentPosition.let { "${it?.file?.name}:${it?.line?.plus(1)}" })
          }
        })
      }
    })
    val settings = RunManager.getInstance(project).findConfigurationByName("hello")!!
    val environment = ExecutionUtil.createEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), settings)!!
      .target(ExecutionTargetManager.getActiveTarget(project)).build()
    environment.runner.execute(environment)
    connection.disconnect()
    // The session must exist once `execute` returns, since `!!` throws otherwise.
    val session = XDebuggerManager.getInstance(project).currentSession!!
    try {
      // Each `nextStop` blocks up to 60 s for the next pause and returns "no stop" rather than
      // null, so a missing stop shows up in the failed assertion.
      check(session, { stops.poll(60, TimeUnit.SECONDS) ?: "no stop" }, output)
    }
    finally {
      // The session is stopped even when `check` throws, so no debugger is left running.
      session.stop()
    }
  }

  /** The debug run as the launcher's start makes it, with the [atStop] actions at the stops: what it printed, and its exit code. */
  private fun launch(dir: Path, vararg atStop: Pair<String, String?>, source: String = this.source): Pair<String, Int?> {
    // Each stop action is a pair of an action id and its argument, null for actions such as
    // StepOver that take none. What `runConfiguration` prints goes to System.out, so it is
    // redirected into this buffer with autoflush.
    val printed = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(printed, true))
    try {
      // The exit code is nullable, as `runConfiguration` returns it.
      val exitCode = withProject(dir, source) { runConfiguration(it, "hello", DefaultDebugExecutor.EXECUTOR_ID, atStop.toList()) }
      return printed.toString() to exitCode
    }
    finally {
      // The real System.out is restored even when the run throws.
      System.setOut(out)
    }
  }

  /** Adds a data breakpoint on [expression] as the registered action does on the variables view's watch of it (its dialog answered by OK). */
  private fun addWatchpoint(session: XDebugSession, expression: String) {
    // this machine's gdb gets no hardware watchpoints to trigger: software ones watch the same way
    (session.debugProcess as CidrDebugProcess).postCommand { it.executeInterpreterCommand("set can-use-hw-watchpoints 0") }.get()
    // The expression is evaluated in the current frame to get the XValue the action works on. An
    // evaluation error turns into an AssertionError that `get` rethrows, wrapped.
    val value = CompletableFuture<XValue>()
    session.currentStackFrame!!.evaluator!!.evaluate(expression, object : XDebuggerEvaluator.XEvaluationCallback {
      override fun evaluated(result: XValue) {
        value.complete(result)
      }
      override fun errorOccurred(errorMessage: String) {
        value.completeExceptionally(AssertionError(errorMessage))
      }
    }, null)
    val node = XValueNodeImpl(value.get(30, TimeUnit.SECONDS), expression)
    // The data context carries the session and a tree node for the value, under the keys the tree
    // action reads.
    assertTrue(performAction("Cidr.AddWatchpoint", session.project, null,
                             mapOf(XDebugSession.DATA_KEY.name to session, XDebuggerTreeActionBase.SELECTED_NODE.name to node)))
    // The action opens a dialog, so this waits up to 30 s for the modal context to end before the
    // caller resumes the program.
    val end = System.currentTimeMillis() + 30_000
    while (LaterInvocator.isInModalContext() && System.currentTimeMillis() < end) Thread.sleep(100)
  }

  /** The frames of the stopped thread as the frames view shows them. */
  private fun frames(session: XDebugSession): List<String> {
    val frames = CompletableFuture<List<String>>()
    // Only the first batch of frames counts, since `complete` ignores every later call.
    session.suspendContext!!.activeExecutionStack!!.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
      override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) {
        // Each frame's text is its presentation fragments joined with no separator of their own;
        // any spaces come from the fragments.
        frames.complete(stackFrames.map { frame -> StringBuilder().also { text -> frame.customizePresentation { part, _ -> text.append(part) } }.toString() })
      }
    })
    return frames.get(30, TimeUnit.SECONDS)
  }

  /** The variables of the current frame as "name = value". */
  private fun variables(session: XDebugSession): List<String> {
    val variables = CompletableFuture<List<String>>()
    session.currentStackFrame!!.computeChildren(object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) {
        // Each child's presentation is awaited in turn, up to 30 s each. Only the plain-text
        // `setPresentation` completes it, so a value shown only through the XValuePresentation
        // overload times out.
        variables.complete((0 until children.size()).map { i ->
          val value = CompletableFuture<String>()
          children.getValue(i).computePresentation(object : XValueNode {
            override fun setPresentation(icon: Icon?, type: String?, text: String, hasChildren: Boolean) {
              value.complete("${children.getName(i)} = $text")
            }
            override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) = Unit
            override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) = Unit
          }, XValuePlace.TREE)
          value.get(30, TimeUnit.SECONDS)
        })
      }
      override fun setErrorMessage(errorMessage: String) {
        // An error while listing the frame's children fails the whole result through `get`.
        variables.completeExceptionally(AssertionError(errorMessage))
      }
    })
    return variables.get(30, TimeUnit.SECONDS)
  }

  @Test
  fun `the program stops at the breakpoint with its frames and values, steps, and ends with its output and exit code`(@TempDir dir: Path) {
    debug(dir) { session, nextStop, output ->
      assertEquals("main.c:10", nextStop())
      // The top frame is shown as the function name followed by "file:line".
      assertEquals("main main.c:10", frames(session).first())
      // The variables are listed a second time only to build the failure message.
      assertTrue(variables(session).contains("answer = 42"), variables(session).toString())

      // Passing false to `stepOver` keeps breakpoints active during the step.
      session.stepOver(false)
      assertEquals("main.c:11", nextStop())
      session.resume()
      val end = System.currentTimeMillis() + 60_000
      // This polls the console text for up to 60 s until the exit line appears.
      while (!output.contains("exit code") && System.currentTimeMillis() < end) Thread.sleep(100)
      // The program prints 3 + 42 = 45 and ends with the 7 that main returns.
      assertTrue(output.contains("counter 45") && output.contains("Process finished with exit code 7"), output.toString())
    }
  }

  @Test
  fun `a watchpoint on the global stops the program where it changes`(@TempDir dir: Path) {
    debug(dir) { session, nextStop, _ ->
      assertEquals("main.c:10", nextStop())
      session.stepOver(false)
      assertEquals("main.c:11", nextStop())
      session.stepOver(false)
      assertEquals("main.c:12", nextStop())
      addWatchpoint(session, "counter")
      session.resume()
      assertEquals("main.c:13", nextStop())
    }
  }

  @Test
  fun `a watchpoint on a local is removed once the program leaves its scope, and the program runs on to its end`(@TempDir dir: Path) {
    debug(dir) { session, nextStop, output ->
      assertEquals("main.c:10", nextStop())
      session.stepOver(false)
      assertEquals("main.c:11", nextStop())
      session.stepOver(false)
      assertEquals("main.c:12", nextStop())
      // answer is a local of main, so its watch lasts only until main returns. After that the
      // debugger reports it out of scope and removes it, and the program runs on.
      addWatchpoint(session, "answer")
      session.resume()
      // `waitFor` returns false if the process has not ended within 120 s.
      assertTrue(session.debugProcess.processHandler.waitFor(120_000), output.toString())
      assertTrue(output.contains("Watchpoint on answer went out of scope") && output.contains("Process finished with exit code 7"), output.toString())
      // No watchpoint of this type remains registered once the program has run on to its end.
      assertTrue(XDebuggerManager.getInstance(session.project).breakpointManager.getBreakpoints(CidrWatchpointType::class.java).isEmpty())
    }
  }

  @Test
  fun `the console of a debug run holds the program's output and exit code, not the debugger's own text`(@TempDir dir: Path) {
    val (printed, exitCode) = launch(dir)
    assertEquals(7, exitCode)
    assertTrue(printed.contains("counter 45\n") && printed.contains("\nProcess finished with exit code 7\n"), printed)
    // No GDB/MI result or async record and no "(gdb)" prompt may appear among the printed lines.
    assertTrue(printed.lines().none { it.startsWith("^done") || it.startsWith("*stopped") || it.startsWith("(gdb)") }, printed)
  }

  @Test
  fun `a debug run of a program ended by a segmentation fault or a real-time signal ends with the exit code of its signal, as a plain run does`(@TempDir dir: Path) {
    val (printed, exitCode) = launch(dir.resolve("segv").createDirectories(), source = "int main(void) { return *(volatile int *)0; }\n")
    // A run killed by a signal exits with 128 plus the signal number: SIGSEGV is 11, giving 139.
    assertEquals(139, exitCode, printed)
    // gdb names a signal the system has no name for by its number: SIG34
    val (rtPrinted, rtExitCode) = launch(dir.resolve("rt").createDirectories(), source = "#include <signal.h>\nint main(void) { return raise(SIGRTMIN); }\n")
    // Here the signal named SIG34 gives 128 + 34 = 162.
    assertEquals(162, rtExitCode, rtPrinted)
  }

  @Test
  fun `Show in Memory View at a stop shows the memory of each value, also of one below the block shown, and is not enabled for a name that does not evaluate`(@TempDir dir: Path) {
    // Four actions run at the breakpoint: mark, &total, mark again, and nosuch, which does not
    // evaluate.
    val (printed, _) = launch(dir, "Cidr.ShowInMemoryView" to "mark", "Cidr.ShowInMemoryView" to "&total",
                              "Cidr.ShowInMemoryView" to "mark", "Cidr.ShowInMemoryView" to "nosuch")
    // total's eight bytes are shown in groups of four. Splitting on mark's line giving three parts
    // means mark's memory was printed twice.
    assertTrue(printed.contains("Memory view: 2c 01 00 00   00 00 00 00\n") && printed.split("Memory view: 05 00 00 00\n").size == 3, printed)
    assertTrue(printed.contains("Action Cidr.ShowInMemoryView (${ShowInMemoryViewAction::class.java.name}) is not enabled here"), printed)
  }

  @Test
  fun `the memory view shown at a stop shows the local a call changed at each next stop, not a byte of the rows the call wrote`(@TempDir dir: Path) {
    // each step over the call writes the stack rows beside total, which the view marks as changed
    val source = "#include <stdio.h>\nstatic int add(int x, int y) {\n  volatile char scratch[192];\n" +
      "  for (int i = 0; i < 192; i++) scratch[i] = (char) i;\n  return x + y + scratch[0];\n}\n" +
      "int main(void) {\n  int a = 2, b = 4;\n  int total = 0;\n  total = add(a, b);\n  total = add(total, 1);\n  return total;\n}\n"
    val show = "Cidr.ShowInMemoryView" to "&total"
    val (printed, _) = launch(dir, show, "StepOver" to null, show, "StepOver" to null, show, source = source)
    // Only the "Memory view:" lines are compared, and each must hold exactly total's four bytes:
    // 00, 06 and 07 in turn.
    assertEquals(listOf("00 00 00 00", "06 00 00 00", "07 00 00 00"), printed.lines().filter { it.startsWith("Memory view: ") }.map { it.substringAfter(": ") }, printed)
  }
}
