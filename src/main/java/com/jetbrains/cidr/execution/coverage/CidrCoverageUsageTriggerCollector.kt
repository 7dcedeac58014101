/*
 * Counts coverage executions through the platform's counter usage statistics, in group
 * "cidr.coverage.usage" at version 2. Its single "execute" event carries a runner field whose
 * accepted values are limited to the two runner constants.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object CidrCoverageUsageTriggerCollector : CounterUsagesCollector() {
  val LLVM_RUNNER = "LLVM"
  val GCOV_RUNNER = "gcov/llvm"

  private val GROUP = EventLogGroup("cidr.coverage.usage", 2)
  val EXECUTE: EventId1<String> = GROUP.registerEvent("execute", EventFields.String("runner", listOf(LLVM_RUNNER, GCOV_RUNNER)))

  override fun getGroup(): EventLogGroup = GROUP
}
