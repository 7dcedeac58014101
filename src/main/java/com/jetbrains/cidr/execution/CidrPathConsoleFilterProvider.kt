/*
 * Adds console filters only to external-tool consoles that opt in through user data; every other
 * console gets an empty array. The single filter returned comes from getFilterForToolchain, keyed
 * by the toolchain name stored on the console.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.filters.ConsoleDependentFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.cpp.CLionKeys
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalToolConsoleView

class CidrPathConsoleFilterProvider : ConsoleDependentFilterProvider() {
  override fun getDefaultFilters(consoleView: ConsoleView, project: Project, scope: GlobalSearchScope): Array<Filter> {
    if (consoleView !is CLionExternalToolConsoleView) {
      return Filter.EMPTY_ARRAY
    }

    // Comparing with true makes a missing flag count as disabled.
    if (consoleView.getUserData<Boolean>(CLionKeys.CIDR_PATH_CONSOLE_FILTER_ENABLED) != true) {
      return Filter.EMPTY_ARRAY
    }

    // The name may be absent and is passed on as null.
    val toolchainNameOrNull = consoleView.getUserData(CLionKeys.CLION_TOOLCHAIN_NAME)
    val filter = getFilterForToolchain(toolchainNameOrNull, project)
    return arrayOf(filter)
  }
}
