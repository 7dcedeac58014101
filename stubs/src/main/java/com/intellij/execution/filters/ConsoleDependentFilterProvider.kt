// Stand-in for the host platform's ConsoleDependentFilterProvider: a console filter provider whose filters
// depend on the console (registered under com.intellij.consoleFilterProvider).
package com.intellij.execution.filters

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

abstract class ConsoleDependentFilterProvider : ConsoleFilterProvider {
  abstract fun getDefaultFilters(consoleView: ConsoleView, project: Project, scope: GlobalSearchScope): Array<out Filter>

  /** Without a console, no filters. */
  override fun getDefaultFilters(project: Project): Array<Filter> = emptyArray()
}
