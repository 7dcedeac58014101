/*
 * Supplies the Python warning filter only to CMake console views, creating a separate
 * CMakePythonConsoleFilter per console so its warning-tracking flags are not shared; every other
 * console gets an empty array.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.execution.filters.ConsoleDependentFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl

class CMakePythonConsoleFilterProvider : ConsoleDependentFilterProvider() {
  override fun getDefaultFilters(consoleView: ConsoleView, project: Project, scope: GlobalSearchScope): Array<out Filter?> {
    if (consoleView is CMakeConsoleViewImpl) {
      return arrayOf(CMakePythonConsoleFilter(project, consoleView))
    }
    return emptyArray<Filter>()
  }
}
