/*
 * Declares the counter events of the cmake.python group: the CMake console hint being shown and
 * clicked, and the settings page changing the tri-state value.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.util.ThreeState

/**
 * Usage events of the CMake Python interpreter hint in the CMake console and of its settings page.
 */
class CMakePythonUsagesCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    private val GROUP = EventLogGroup("cmake.python", 1)

    @JvmField
    val cmakeConsoleFixIsShown = GROUP.registerEvent("cmake.console.fix.shown")

    @JvmField
    val cmakeConsoleFixClick = GROUP.registerEvent("cmake.console.fix.clicked")

    /**
     * Logged by the settings page's apply only when the value differs from the stored one, with
     * the new value as the state field.
     */
    @JvmField
    val pythonStateChangedFromCMakePythonConfigurable =
      GROUP.registerEvent("python.state.changed.from.configurable", EventFields.Enum("state", ThreeState::class.java))
  }
}
