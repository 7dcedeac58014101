package com.jetbrains.cidr.cpp.profiling.eventtrace.toolwindow

import java.io.File
import java.nio.file.Path

/**
 * The event-trace tool window, as far as the trace files it shows go.
 */
abstract class EventTraceToolWindowUi {
  /**
   * A trace file that was produced: a local copy at [temporalPath] of the file the tool wrote at
   * [tracePath], with the environment it ran in as [userObject] and the directory it ran in as
   * [generatorDir].
   */
  abstract class SuccessfulEventTraceFileContainer(val temporalPath: File, val tracePath: Path) {
    var userObject: Any? = null
    var generatorDir: Path? = null

    /**
     * Where the trace file lies on the machine the tool ran on.
     */
    abstract fun getHostMachinePath(): Path
  }
}
