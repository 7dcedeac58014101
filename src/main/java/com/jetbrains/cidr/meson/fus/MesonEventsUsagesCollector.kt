/*
 * Registers the counter events of Meson reloads in one statistics group; the top-level vals make
 * the two internal events reachable outside this module.
 */
package com.jetbrains.cidr.meson.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/**
 * How Meson reloads end.
 */
object MesonEventsUsagesCollector : CounterUsagesCollector() {
  /**
   * Changing the event fields means raising the group version above 1.
   */
  internal val GROUP: EventLogGroup = EventLogGroup("cidr.meson.events", 1)

  /**
   * Logged with whether the resolve succeeded and whether it was cancelled, in that order.
   */
  internal val PROJECT_RESOLVED: EventId2<Boolean, Boolean> = GROUP.registerEvent(
    "project.resolved", EventFields.Boolean("success"), EventFields.Boolean("cancelled"))

  internal val RELOAD_EXIT_CODE: EventId1<ExitCode> = GROUP.registerEvent(
    "reload.exit.code", EventFields.Enum("exit_code", ExitCode::class.java))

  override fun getGroup(): EventLogGroup = GROUP

  enum class ExitCode {
    /**
     * The four outcomes a reload can be recorded with; the exit_code field accepts only these
     * constants.
     */
    Success, Failure, ExecutableNotFound, ProcessNotStarted
  }
}

val PROJECT_RESOLVED: EventId2<Boolean, Boolean> = MesonEventsUsagesCollector.PROJECT_RESOLVED

val RELOAD_EXIT_CODE: EventId1<MesonEventsUsagesCollector.ExitCode> = MesonEventsUsagesCollector.RELOAD_EXIT_CODE
