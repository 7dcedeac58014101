package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CLionRunner
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType
import com.jetbrains.cidr.cpp.execution.debugger.embedded.McuResetAction
import com.jetbrains.cidr.cpp.execution.debugger.embedded.Utils
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrCommandLineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** A debug run of a custom GDB server configuration starts the server with its arguments and gdb connects to it, with real gdbserver and gdb. */
class CustomGdbServerLauncherTest {
  private fun onPath(tool: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, tool) }.firstOrNull { it.canExecute() }

  /** The program's source; [answer] is the status it exits with. */
  private fun source(answer: Int) = "int answer = $answer;\nint main(void) { return answer; }\n"

  /** Builds [text] into [program] with gcc; the test is skipped where gcc cannot. */
  private fun build(dir: File, program: File, text: String, vararg options: String) {
    assumeTrue(onPath("gcc") != null, "gcc is needed")
    val source = File(dir, program.name + ".c").apply { writeText(text) }
    val gcc = ProcessBuilder(listOf("gcc", "-g", "-O0", *options, "-o", program.path, source.path)).redirectErrorStream(true).start()
    assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc could not build the program")
  }

  /** The output the debug process's handler reports (the server's own among it), waited for. */
  private class Output : ProcessListener {
    private val text = StringBuffer()
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      text.append(event.text)
    }

    fun await(part: String): Boolean {
      val end = System.currentTimeMillis() + 60_000
      while (!text.contains(part) && System.currentTimeMillis() < end) Thread.sleep(100)
      return text.contains(part)
    }

    override fun toString() = text.toString()
  }

  /**
   * Debugs [program] (the CMake target's, which gdb loads) with the configuration set by [configure] through the
   * registered runner, with the machine's gdb and gdbserver and the port given; [check] runs on the started session.
   */
  private fun debug(dir: File, program: File, configure: CustomGdbServerRunConfiguration.(port: Int) -> Unit,
                    check: (XDebugSession, Output, Int) -> Unit) {
    val gdb = onPath("gdb")
    val gdbserver = onPath("gdbserver")
    assumeTrue(gdb != null && gdbserver != null, "gdb and gdbserver are needed")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())
    // the profile's toolchain (the default one) debugs with the machine's gdb
    val toolchains = CPPToolchains.getInstance()
    val toolchain = toolchains.defaultToolchain!!
    val debugger = toolchain.debugger
    fun useDebugger(it: CPPDebugger) = WriteAction.run<RuntimeException> {
      toolchains.beginUpdate()
      toolchain.debugger = it
      toolchains.endUpdate()
    }
    useDebugger(CPPDebugger.customGdb(gdb!!.path))
    val buildDir = program.parentFile
    val debug = CMakeConfiguration("Debug", "Debug", buildDir, program, buildDir, CMakeConfiguration.TargetType.EXECUTABLE)
    val workspace = CMakeWorkspace.getInstance(project)
    workspace.modelTargets = listOf(CMakeTarget("demo", "app", listOf(debug)).also { debug.initTarget(it) })
    CMakeSettings.getInstance(project).profiles = listOf(CMakeSettings.Profile("Debug"))
    workspace.scheduleReload(false)
    ExecutionTargetManager.getInstance(project).setActiveTarget(CMakeBuildProfileExecutionTarget("Debug"))

    val port = ServerSocket(0).use { it.localPort }
    val configuration = CustomGdbServerConfigurationType().configurationFactories.single().createTemplateConfiguration(project) as CustomGdbServerRunConfiguration
    configuration.apply {
      targetName = "app"
      serverExecutable = gdbserver!!.path
      gdbRemoteString = "localhost:$port"
      warmUpMs = 300
      configure(port)
    }
    val output = Output()
    // the server's output is heard from the start of the debug process's handler
    val connection = project.messageBus.connect()
    connection.subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun processStarted(debugProcess: XDebugProcess) {
        debugProcess.processHandler.addProcessListener(output)
      }
    })
    val runner = CLionRunner()
    val environment = ExecutionEnvironmentBuilder(project, DefaultDebugExecutor.getDebugExecutorInstance()).runProfile(configuration).runner(runner).build()
    val state = configuration.getState(environment.executor, environment)
    val session = runner.startDebugSession(state as CidrCommandLineState, environment, false)
    connection.disconnect()
    try {
      check(session, output, port)
    }
    finally {
      session.debugProcess.stop()
      useDebugger(debugger)
    }
  }

  @Test
  fun `gdb debugs the program through the started server`(@TempDir dir: File) {
    val program = File(dir, "cmake-build-debug/app").apply { parentFile.mkdirs() }
    build(dir, program, source(7))
    debug(dir, program, { port ->
      programParameters = "--once :$port \"${program.path}\""
      downloadType = DownloadType.NONE
    }) { _, output, port ->
      // the server's output comes into the debug console: it listens where gdb is told to connect, and gdb does
      assertTrue(output.await("Remote debugging from host"), output.toString())
      assertTrue(output.toString().contains("Listening on port $port"), output.toString())

      // gdb lets it run once connected: the program runs to its end on the server
      assertTrue(output.await("Child exited with status 7"), output.toString())
    }
  }

  @Test
  fun `the shared configuration runs to the line breakpoint the project keeps, and one naming no server is refused`(@TempDir dir: File) {
    assumeTrue(listOf("gdb", "gdbserver", "cmake", "gcc").all { onPath(it) != null }, "gdb, gdbserver, cmake and gcc are needed")
    File(dir, "app.c").writeText(source(7))
    File(dir, "CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nset(CMAKE_C_FLAGS \"-g -O0\")\nadd_executable(app app.c)\n")
    File(dir, ".idea/runConfigurations").mkdirs()
    File(dir, ".idea/workspace.xml").writeText("<project><component name=\"XDebuggerManager\"><breakpoint-manager><breakpoints>" +
      "<line-breakpoint type=\"com.jetbrains.cidr.execution.debugger.OCBreakpointType\"><url>file://${'$'}PROJECT_DIR${'$'}/app.c</url>" +
      "<line>1</line></line-breakpoint></breakpoints></breakpoint-manager></component></project>")
    val port = ServerSocket(0).use { it.localPort }
    fun configuration(name: String, server: String) = "<configuration name=\"$name\" type=\"${CustomGdbServerConfigurationType.TYPE_ID}\" " +
      "TARGET_NAME=\"app\" PROGRAM_PARAMS=\"--once :$port $dir/cmake-build-debug/app\"><custom-gdb-server gdb-connect=\"localhost:$port\" " +
      "executable=\"$server\" warmup-ms=\"300\" download-type=\"NONE\"/></configuration>"
    File(dir, ".idea/runConfigurations/board.xml").writeText("<component name=\"ProjectRunConfigurationManager\">" +
      configuration("board", onPath("gdbserver")!!.path) + configuration("no server", "$dir/no-gdbserver") + "</component>")
    val home = System.getProperty("idea.home.path")
    System.setProperty("idea.home.path", File("stubs/home").absolutePath)
    val printed = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(printed, true))
    try {
      startApplication(emptyList())
      val project = openProject(dir.toPath())
      runConfiguration(project, "board", DefaultDebugExecutor.EXECUTOR_ID)
      assertNull(runConfiguration(project, "no server", DefaultDebugExecutor.EXECUTOR_ID))
    }
    finally {
      System.setOut(out)
      if (home == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", home)
    }
    for (line in listOf("Stopped at app.c:2", "Child exited with status 7", "Error in 'no server': Wrong GDB Server executable")) {
      assertTrue(printed.toString().contains(line), "'$line' in:\n$printed")
    }
  }

  @Test
  fun `the program is downloaded to the target after connecting`(@TempDir dir: File) {
    // the target runs an older build (answer 7) than the one gdb loads (answer 9), of the same layout; static and
    // without build ids, so gdb neither relocates it nor takes the target's file in its place
    val program = File(dir, "cmake-build-debug/app").apply { parentFile.mkdirs() }
    val onTarget = File(dir, "target/app").apply { parentFile.mkdirs() }
    build(dir, program, source(9), "-static", "-Wl,--build-id=none")
    build(dir, onTarget, source(7), "-static", "-Wl,--build-id=none")
    debug(dir, program, { port ->
      programParameters = "--once :$port \"${onTarget.path}\""
      downloadType = DownloadType.ALWAYS
    }) { _, output, _ ->
      assertTrue(output.await("Remote debugging from host"), output.toString())
      // the downloaded sections replaced the target's: run on, the program exits with the loaded build's answer
      assertTrue(output.await("Child exited with status 9"), output.toString())
    }
  }

  @Test
  fun `the session's reset action sends the reset command to the server`(@TempDir dir: File) {
    // gdb lets the program run once connected; it stops itself at once, so the session stays on a stopped target
    val program = File(dir, "cmake-build-debug/app").apply { parentFile.mkdirs() }
    build(dir, program, "#include <signal.h>\nint main(void) { raise(SIGTRAP); return 7; }\n")
    debug(dir, program, { port ->
      programParameters = "--once :$port \"${program.path}\""
      downloadType = DownloadType.NONE
      // gdbserver has no reset; this command makes it log its protocol on its own output
      resetCommand = "  monitor set remote-debug 1 "
    }) { session, output, _ ->
      // the stop reaches the session (the session's console has the program's output, not gdb's protocol)
      val end = System.currentTimeMillis() + 60_000
      while (!session.isSuspended && System.currentTimeMillis() < end) Thread.sleep(100)
      assertTrue(session.isSuspended, output.toString())
      // the session's tab takes the process's tool-bar actions: the launcher's reset action is among them
      val toolbar = DefaultActionGroup()
      session.debugProcess.registerAdditionalActions(toolbar, DefaultActionGroup(), DefaultActionGroup())
      val reset = toolbar.getChildren(null).filterIsInstance<McuResetAction>().single()
      fun enabled() = AnActionEvent(DataContext.EMPTY_CONTEXT, Presentation(), "test").also { reset.update(it) }.presentation.isEnabled

      // while the program is stopped, the reset command goes through gdb to the server
      assertTrue(enabled())
      reset.actionPerformed(AnActionEvent(DataContext.EMPTY_CONTEXT, Presentation(), "test"))
      assertTrue(output.await("[remote] putpkt"), output.toString())

      // once the session is stopped there is no process to reset
      session.stop()
      assertFalse(enabled())
    }
  }

  @Test
  fun `a binary is no longer the latest on the target once another one is downloaded`(@TempDir dir: File) {
    val first = File(dir, "a.elf").apply { writeText("a") }
    val second = File(dir, "b.elf").apply { writeText("b") }
    Utils.markDownloaded(first)
    Utils.markDownloaded(second)
    assertFalse(Utils.isLatestUploaded(first))
    assertTrue(Utils.isLatestUploaded(second))
  }
}
