/*
 * Checks that CidrPathConsoleFilterProvider adds its path filter only to a
 * CLionExternalToolConsoleView whose user data turns the filter on. A plain console, or an
 * external-tool console without that flag, gets no filters.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.cpp.CLionKeys
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalToolConsoleView
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CidrPathConsoleFilterProviderTest {
  @Test
  fun onlyExternalToolConsolesThatAskForItGetThePathFilter(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val scope = GlobalSearchScope.allScope(project)
    val provider = CidrPathConsoleFilterProvider()

    // A plain ConsoleViewImpl gets no filters at all.
    assertEquals(0, provider.getDefaultFilters(ConsoleViewImpl(project, scope, false, true), project, scope).size)
    val console = CLionExternalToolConsoleView(project, scope, false, true)
    // An external-tool console without the flag gets none either.
    assertEquals(0, provider.getDefaultFilters(console, project, scope).size)

    console.putUserData(CLionKeys.CIDR_PATH_CONSOLE_FILTER_ENABLED, true)
    // With the flag set, the provider returns exactly one filter, of class CidrPathConsoleFilter.
    assertEquals(listOf(CidrPathConsoleFilter::class.java), provider.getDefaultFilters(console, project, scope).map { it.javaClass })
  }
}
