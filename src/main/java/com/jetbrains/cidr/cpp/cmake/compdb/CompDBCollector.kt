/*
 * Reports usage statistics for compile_commands.json scanning in CMake projects. It records how
 * many files were found and how many resolve configurations were added. Each event also records
 * the scan trigger. The logging functions read that trigger from the calling coroutine's context,
 * so callers must run inside a context that carries a CompDBScanSource to get anything other than
 * UNKNOWN.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import kotlinx.coroutines.currentCoroutineContext

internal object CompDBCollector : CounterUsagesCollector() {

  /**
   * The group id and version 1 identify these events. Changing the event schema would mean raising
   * the version.
   */
  private val GROUP = EventLogGroup(
    "cmake.compdb.counter",
    1,
    "FUS",
    "Statistics about compile database (compile_commands.json) additional resolve configurations for CMake projects."
  )

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Counts are logged as logarithmic buckets rather than exact values.
   */
  private val ADD_RESOLVE = GROUP.registerEvent(
    "add.resolve",
    EventFields.LogarithmicInt("count", "Count of resolve configurations added. At the moment 1 resolve configuration is made for each file."),
    EventFields.Enum("source", CompDBScanSource::class.java, "Event which caused the scanning to trigger."),
    "Extra CompDB Resolve configurations were added to OCWorkspace."
  )

  suspend fun logAddedResolves(count: Int) {
    // When the current coroutine context holds no element under CompDBScanSource.Key, the event is
    // tagged UNKNOWN.
    ADD_RESOLVE.log(count, currentCoroutineContext()[CompDBScanSource.Key] ?: CompDBScanSource.UNKNOWN)
  }

  private val FOUND_COMPILE_COMMANDS = GROUP.registerEvent(
    "found.compile.commands",
    EventFields.LogarithmicInt("count", "Count of compile_commands.json files found in CMake project. (In build directories and/or project directories)"),
    EventFields.Enum("source", CompDBScanSource::class.java, "Event which caused the scanning to trigger."),
    "Compile commands were found in CMake project."
  )

  suspend fun logFoundCompileCommands(count: Int) {
    FOUND_COMPILE_COMMANDS.log(count, currentCoroutineContext()[CompDBScanSource.Key] ?: CompDBScanSource.UNKNOWN)
  }
}
