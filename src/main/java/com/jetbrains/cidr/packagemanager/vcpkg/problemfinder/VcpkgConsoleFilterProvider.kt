/*
 * Gives a VcpkgConsoleFilter only to consoles that are VcpkgConsoleViewImpl, bound to that
 * console's own package manager so the bootstrap fix acts on the right vcpkg; every other console
 * gets no filters.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.problemfinder

import com.intellij.execution.filters.ConsoleDependentFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.packagemanager.vcpkg.console.VcpkgConsoleViewImpl

internal class VcpkgConsoleFilterProvider : ConsoleDependentFilterProvider() {
    override fun getDefaultFilters(consoleView: ConsoleView, project: Project, scope: GlobalSearchScope): Array<out Filter> {
        if (consoleView is VcpkgConsoleViewImpl) {
            return arrayOf(VcpkgConsoleFilter(project, consoleView.packageManager))
        }

        return emptyArray()
    }
}
