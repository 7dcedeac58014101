/*
 * Sets the CMake hint, then the build-options hint, on the configurable held by the given task.
 */
package com.jetbrains.cidr.cpp.cmake.settings

internal class UpdateInlineHintsRunnable(private val task: UpdateInlineHintsTask, private val cmakeHint: String, private val buildOptionsHint: String) : Runnable {
  override fun run() {
    task.configurable.setCmakeInlineHint(cmakeHint)
    task.configurable.setBuildOptionsInlineHint(buildOptionsHint)
  }
}
