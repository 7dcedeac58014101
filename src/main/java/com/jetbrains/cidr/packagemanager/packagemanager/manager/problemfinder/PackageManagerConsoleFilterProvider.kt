/*
 * Supplies the package-manager console filter to CMake consoles only.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.execution.filters.ConsoleDependentFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl

internal class PackageManagerConsoleFilterProvider : ConsoleDependentFilterProvider() {
    override fun getDefaultFilters(consoleView: ConsoleView, project: Project, scope: GlobalSearchScope): Array<Filter> {
        // Other console types get an empty filter array. Each CMake console gets its own filter
        // instance, and with it its own line buffer.
        return if (consoleView is CMakeConsoleViewImpl) {
            arrayOf(PackageManagerConsoleFilter(project, consoleView))
        } else {
            arrayOf()
        }
    }
}
