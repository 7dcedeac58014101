/*
 * Runs the add-profiling-options action twice for a CMake console bound to a Debug profile. It
 * checks that exactly one extra profile results, named with an -event-trace suffix. That profile's
 * generation options must replace the old profiling output with a trace file and add the
 * google-trace format.
 */
package com.intellij.clion.profiling.googletrace

import com.intellij.clion.profiling.googletrace.plugin.CMakeAddProfilingOptionsAction
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CMakeAddProfilingOptionsActionTest {
  @Test
  fun theConsolesProfileGetsATracingCopyOnce(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The profile already has a profiling output option, which the copy must replace.
    val debug = CMakeSettings.Profile("Debug", generationOptions = "-G Ninja --profiling-output=old.json")
    val settings = CMakeSettings.getInstance(project)
    settings.profiles = listOf(debug)
    val console = CMakeConsoleViewImpl(project, CMakeProfileInfo(debug, dir.resolve("cmake-build-debug").toFile(), null, EnvironmentProblems()))
    // The data context provides only the project and the console.
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(LangDataKeys.CONSOLE_VIEW, console).build()

    // Running the action twice checks that the second run adds no further copy.
    repeat(2) { CMakeAddProfilingOptionsAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, context)) }

    // drop(1).single() requires exactly one profile after the original.
    val added = settings.profiles.drop(1).single()
    assertEquals("Debug-event-trace", added.name)
    assertEquals(listOf("-G", "Ninja", "--profiling-output=CMakeFiles/event-trace.json", "--profiling-format=google-trace"),
                 CMakeSettings.getOptionsList(added.generationOptions))
    // The copy has no generation directory of its own.
    assertEquals(null, added.generationDir)
  }
}
