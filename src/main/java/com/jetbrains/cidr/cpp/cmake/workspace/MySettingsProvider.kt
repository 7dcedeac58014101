/*
 * This returns the project's CMakeSettings, looked up on every call rather than held in a field.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings

private class MySettingsProvider(private val project: Project) : () -> CMakeSettings {
  override fun invoke(): CMakeSettings {
    return CMakeSettings.getInstance(project)
  }
}
