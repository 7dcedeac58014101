package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.idea.startApplication
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CLionRunner
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A debug run of a custom GDB server configuration starts the server with its arguments and gdb connects to it, with real gdbserver. */
class CustomGdbServerLauncherTest {
  private fun onPath(tool: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, tool) }.firstOrNull { it.canExecute() }

  @Test
  fun `gdb debugs the program through the started server`(@TempDir dir: File) {
    val gdb = onPath("gdb")
    val gdbserver = onPath("gdbserver")
    assumeTrue(gdb != null && gdbserver != null && onPath("gcc") != null, "gdb, gdbserver and gcc are needed")
    val buildDir = File(dir, "cmake-build-debug").apply { mkdirs() }
    val program = File(buildDir, "app")
    val source = File(dir, "main.c").apply { writeText("int main(void) { return 7; }\n") }
    val gcc = ProcessBuilder("gcc", "-g", "-O0", "-o", program.path, source.path).redirectErrorStream(true).start()
    assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc could not build the program")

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
      programParameters = "--once :$port \"${program.path}\""
      gdbRemoteString = "localhost:$port"
      warmUpMs = 300
      downloadType = DownloadType.NONE
    }
    val output = StringBuffer()
    val connected = CountDownLatch(1)
    val exited = CountDownLatch(1)
    // the server's output is heard from the start of the debug process's handler
    project.messageBus.connect().subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun processStarted(debugProcess: XDebugProcess) {
        debugProcess.processHandler.addProcessListener(object : ProcessListener {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            output.append(event.text)
            if (output.contains("Remote debugging from host")) connected.countDown()
            if (output.contains("Child exited with status 7")) exited.countDown()
          }
        })
      }
    })
    val runner = CLionRunner()
    val environment = ExecutionEnvironmentBuilder(project, DefaultDebugExecutor.getDebugExecutorInstance()).runProfile(configuration).runner(runner).build()
    val state = configuration.getState(environment.executor, environment)
    val session = runner.startDebugSession(state as CidrCommandLineState, environment, false)
    val process = session.debugProcess as CustomGdbServerProcess

    try {
      // the server's output comes into the debug console: it listens where gdb is told to connect, and gdb does
      assertTrue(connected.await(60, TimeUnit.SECONDS), output.toString())
      assertTrue(output.contains("Listening on port $port"), output.toString())

      // resumed through gdb, the program runs to its end on the server
      (process as CidrDebugProcess).postCommand { it.resume() }
      assertTrue(exited.await(60, TimeUnit.SECONDS), output.toString())
    }
    finally {
      process.stop()
      useDebugger(debugger)
    }
  }
}
