// Stand-in for the host profiler's FileBasedProfilerProcess: a profiler whose results are read from a dump file
// once the profiled process ends, and its configuration.
package com.intellij.profiler

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerState
import java.io.File

/** A profiler kind as the statistics and the tool window name it. */
data class LegacyBridgeProfilerConfiguration(val configurationTypeId: String, val name: String)

/** A profiling session of a process; its state is null until the profile is read. */
abstract class ProfilerProcess<T : AttachableTargetProcess>(val project: Project, val targetProcess: T) {
  @Volatile
  var state: ProfilerState? = null
    protected set
}

abstract class FileBasedProfilerProcess<T : AttachableTargetProcess>(
  project: Project,
  targetProcess: T,
  val dumpFile: File
) : ProfilerProcess<T>(project, targetProcess) {
  abstract val profilerConfiguration: LegacyBridgeProfilerConfiguration
  abstract val LOG: Logger

  abstract fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState

  open fun canBeStopped(): Boolean = true

  /** Reads the dump when the profiled process ends. */
  protected fun initTargetProcessLifecycleListener(handler: ProcessHandler) {
    handler.addProcessListener(object : ProcessAdapter() {
      override fun processTerminated(event: ProcessEvent) {
        state = readPreparedDump(dumpFile, EmptyProgressIndicator())
      }
    })
  }
}
