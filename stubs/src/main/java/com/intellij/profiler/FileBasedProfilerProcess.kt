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

abstract class FileBasedProfilerProcess<T : AttachableTargetProcess>(
  val project: Project,
  val targetProcess: T,
  val dumpFile: File
) {
  abstract val profilerConfiguration: LegacyBridgeProfilerConfiguration
  abstract val LOG: Logger

  /** The last state read from the dump; null while the profiled process runs. */
  @Volatile
  var state: ProfilerState? = null
    private set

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
