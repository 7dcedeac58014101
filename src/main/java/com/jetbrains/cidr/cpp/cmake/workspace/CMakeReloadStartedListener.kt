/*
 * Reports whether CMake has loaded for a project: true once a reload has started in this session,
 * as set by reloadingStarted, or when the project's stored property is true; the listener never
 * writes that property.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

class CMakeReloadStartedListener(private val project: Project) : CMakeWorkspaceListener {
  companion object {
    private const val CMAKE_LOADED_FOR_PROJECT = "cmake.loaded.for.project"
    @JvmStatic
    fun reloaded(project: Project): Boolean = project.service<CMakeReloadState>().reloaded
                                              || PropertiesComponent.getInstance(project).getBoolean(CMAKE_LOADED_FOR_PROJECT)
  }

  override fun reloadingStarted() {
    project.service<CMakeReloadState>().reloaded = true
  }
}
