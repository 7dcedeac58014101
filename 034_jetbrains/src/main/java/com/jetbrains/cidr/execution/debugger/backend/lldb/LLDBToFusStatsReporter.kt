/*
 * Samples the LLDB driver's root-call timing statistics in the background of a debug process and
 * passes the latest snapshot to LLDBDebuggerUsagesCollector when the reporter is disposed. A
 * coroutine on the process scope calls prepareStats on a schedule, and prepareStats replaces
 * allStats under lock. When startup statistics are enabled, each sample's "Total (PDB)" value is
 * also appended to pdbReadingTimeMs. reportStats reads both fields under the same lock.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.intellij.openapi.Disposable
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class LLDBToFusStatsReporter(private val process: CidrDebugProcess) : Disposable {
  private val lock = Any()
  private var allStats: Map<String, Long> = emptyMap()

  private val pdbReadingTimeMs = mutableListOf<Long>()

  private val reportStartupDependentStatistics: Boolean = process.reportProgramStartStatistics()

  /**
   * Startup mode waits 1, 1, 2, 4, 8, 16, 32 and 64 seconds between samples, 128 s in total, and
   * then samples every 60 s. Any failed sample ends polling for good.
   */
  private val job = process.coroutineScope.launch {
    try {
      if (reportStartupDependentStatistics) {
        for (sleepTime in SLEEP_TIMES_SECONDS) {
          delay(sleepTime.toDuration(DurationUnit.SECONDS))

          if (!prepareStats()) return@launch
        }
      }

      while (true) {
        delay(60.toDuration(DurationUnit.SECONDS))

        if (!prepareStats()) return@launch
      }
    }
    catch (e: CancellationException) {
      // Rethrown so that job.cancel in dispose ends the coroutine quietly instead of being logged
      // as a warning.
      throw e
    }
    catch (e: Throwable) {
      CidrDebuggerLog.LOG.warn(e)
    }
  }

  override fun dispose() {
    // Polling stops first, and then the last stored sample is logged. If no sample ever succeeded,
    // an empty map is logged.
    job.cancel()

    reportStats()
  }

  private fun prepareStats(): Boolean {
    val groupName = "Performance of root calls only (duration, ms)"
    // The lambda runs with the driver through postCommand, and get() waits for its Boolean result.
    return process.postCommand { driver ->
      val driverStats = driver.getStatistics(setOf(groupName), null) ?: return@postCommand false
      val group = driverStats.data[groupName] as Map<String, Long>? ?: return@postCommand false
      // An empty group counts as a failure and stops the polling loop.
      if (group.isEmpty()) return@postCommand false

      synchronized(lock) {
        allStats = group
        if (reportStartupDependentStatistics) {
          val totalStatName = "Total (PDB)"
          val totalStatValue = group[totalStatName]
          if (totalStatValue != null) {
            // One entry is added per successful sample, so the list records how the PDB total
            // changes over time.
            pdbReadingTimeMs.add(totalStatValue)
          }
        }
      }
      true
    }.get()
  }

  fun reportStats() {
    synchronized(lock) {
      LLDBDebuggerUsagesCollector.logPerfStats(allStats)

      if (reportStartupDependentStatistics) {
        LLDBDebuggerUsagesCollector.logPdbReadingTime(pdbReadingTimeMs.toList())
      }
    }
  }

  companion object {
    private val SLEEP_TIMES_SECONDS = intArrayOf(1, 1, 2, 4, 8, 16, 32, 64)
  }
}
