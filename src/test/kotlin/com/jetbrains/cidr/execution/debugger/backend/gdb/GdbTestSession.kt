/*
 * Wraps a gdb driver and a CidrDebugProcess over a minimal XDebugSession for tests, starts the
 * driver's process handler and queues every breakpoint stop. The session always reports itself
 * suspended and not stopped, and its current frame is whatever currentFrame holds. close exits the
 * driver and then disposes the process.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.TrivialRunParameters
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/**
 * A gdb driver of [configuration] for [program] with a debug process over a suspended session of [project]; the
 * places the program stops at breakpoints come in [stops].
 */
class GdbTestSession(project: Project, configuration: GDBDriverConfiguration, program: File) : AutoCloseable {
  val stops = LinkedBlockingQueue<DebuggerDriver.StopPlace>()
  /**
   * Only stops are recorded; terminations and output are ignored.
   */
  val driver: DebuggerDriver = configuration.createDriver(object : DebuggerDriver.Handler {
    override fun handleBreakpoint(stopPlace: DebuggerDriver.StopPlace, index: Int) {
      stops.add(stopPlace)
    }
    override fun handleTargetTerminated(exitStatus: DebuggerDriver.ExitStatus) = Unit
    override fun handleTargetOutput(text: String, type: Key<*>) = Unit
  }, ArchitectureType.UNKNOWN)
  val process: CidrDebugProcess
  /** The frame the session's views have selected. */
  var currentFrame: XStackFrame? = null

  init {
    // Inside the anonymous session, project would name the overriding property itself, so the
    // constructor parameter is copied out first.
    val sessionProject = project
    // The session must exist before the process is built from it, yet it returns that process, so
    // its getter reads a lateinit that is filled in afterwards.
    lateinit var created: CidrDebugProcess
    val session = object : XDebugSession {
      override val project get() = sessionProject
      override val debugProcess get() = created
      override fun isSuspended() = true
      override fun isStopped() = false
      override fun getCurrentStackFrame() = currentFrame
      override fun getCurrentPosition() = null
      override fun getSessionName() = program.name
    }
    created = object : CidrDebugProcess(session) {
      init {
        // The driver is handed to the process while the process is being constructed.
        driverStarted(driver)
      }
      override fun getRunParameters(): RunParameters = TrivialRunParameters(configuration, GeneralCommandLine(program.path))
    }
    process = created
    // startNotify runs only after the process has been connected to the driver.
    driver.processHandler.startNotify()
  }

  override fun close() {
    driver.exit()
    Disposer.dispose(process.processDisposable)
  }
}
