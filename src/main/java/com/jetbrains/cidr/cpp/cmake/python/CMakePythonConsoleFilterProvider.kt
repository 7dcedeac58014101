/*
 * Attaches the Python console filter only to CMake console views, and every other console gets an
 * empty array. Each call builds a fresh filter, so warning-tracking state is kept per call, while
 * all filters share the injected coroutine scope.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.execution.filters.ConsoleDependentFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl
import kotlinx.coroutines.CoroutineScope

class CMakePythonConsoleFilterProvider(private val coroutineScope: CoroutineScope) : ConsoleDependentFilterProvider() {
  override fun getDefaultFilters(consoleView: ConsoleView, project: Project, scope: GlobalSearchScope): Array<Filter> = if (consoleView is CMakeConsoleViewImpl) {
    arrayOf(CMakePythonConsoleFilter(project, coroutineScope))
  }
  else {
    arrayOf()
  }
}
