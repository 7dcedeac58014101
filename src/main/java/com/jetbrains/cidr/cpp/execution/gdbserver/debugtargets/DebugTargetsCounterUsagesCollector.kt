package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData

/**
 * Counts how debug targets are used: GDB server help and trial runs, and debug sessions (by debugger, with their
 * length once they end).
 */
object DebugTargetsCounterUsagesCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cidr.embedded.debug.targets", 1)
  private val HELP_GDB_SERVER = GROUP.registerEvent("help.gdb.server")
  private val VALIDATE_GDB_SERVER = GROUP.registerEvent("validate.gdb.server")
  private val DEBUGGER_STARTED = GROUP.registerEvent("debugger.started", EventFields.Boolean("gdb"), EventFields.Boolean("gdb_server_enabled"))
  private val DEBUGGER_FINISHED = GROUP.registerEvent("debugger.finished", EventFields.Long("duration_ms"))

  override fun getGroup(): EventLogGroup = GROUP

  /** The server's help is run with the command line; only the run is counted. */
  fun runHelpGdbServer(project: Project, commandLine: GeneralCommandLine) = HELP_GDB_SERVER.log(project)

  /** The server is tried with the command line; only the try is counted. */
  fun runValidateGdbServer(project: Project, commandLine: GeneralCommandLine) = VALIDATE_GDB_SERVER.log(project)

  /** Logs the start of a debug session of the target; the returned data logs its end. */
  fun startDebugger(project: Project, debuggerData: DebuggerData, parameters: DebugTargetParameters): ProcessFusData {
    DEBUGGER_STARTED.log(project, debuggerData.isGDB, parameters.isGdbserverEnable)
    return ProcessFusData(project, System.currentTimeMillis())
  }

  internal fun finishDebugger(project: Project, durationMs: Long) = DEBUGGER_FINISHED.log(project, durationMs)
}

/**
 * What a debug-target process keeps for the usage statistics: when it started; its end is logged once.
 */
class ProcessFusData(private val project: Project, private val startedMs: Long) {
  @Volatile
  private var finished = false

  fun finished() {
    if (finished) return
    finished = true
    DebugTargetsCounterUsagesCollector.finishDebugger(project, System.currentTimeMillis() - startedMs)
  }
}
