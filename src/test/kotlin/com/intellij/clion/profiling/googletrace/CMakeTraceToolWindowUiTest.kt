/*
 * Sets CMake profiles on a new project, reloads the CMake workspace and checks which profiles the
 * trace tool window lists and which trace file each maps to. A profile asking for the google-trace
 * format is listed. With a profiling output it yields a file container whose host path is read on
 * a pooled thread; without one it yields a fixed not-found object. A relative output is resolved
 * against the profile's generation directory.
 */
package com.intellij.clion.profiling.googletrace

import com.intellij.clion.profiling.eventtrace.toolwindow.EventTraceToolWindowUi.SuccessfulEventTraceFileContainer
import com.intellij.clion.profiling.googletrace.toolwindow.CMakeTraceToolWindowUi
import com.intellij.clion.profiling.googletrace.toolwindow.OutputProfileOptionNotFoundEventTraceFile
import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.Callable

class CMakeTraceToolWindowUiTest {
  @Test
  fun onlyProfilesThatAskCMakeForATraceAreListed(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val trace = dir.resolve("out/trace.json")
    CMakeSettings.getInstance(project).profiles = listOf(
      CMakeSettings.Profile("Traced", generationOptions = "-G Ninja --profiling-format=google-trace \"--profiling-output=$trace\""),
      CMakeSettings.Profile("NoOutput", generationOptions = "--profiling-format=google-trace"),
      CMakeSettings.Profile("Plain", generationOptions = "-G Ninja"))
    CMakeWorkspace.getInstance(project).scheduleReload(false)

    val profiles = CMakeTraceToolWindowUi(project).getProfiles()

    // The key order follows the profile order in the settings.
    assertEquals(listOf("Traced", "NoOutput"), profiles.keys.toList())
    val traced = profiles.getValue("Traced") as SuccessfulEventTraceFileContainer
    // the path is resolved on the machine the run was on, never on the UI thread
    assertEquals(trace, ApplicationManager.getApplication().executeOnPooledThread(Callable { traced.hostMachinePath }).get())
    // assertSame: every profile without an output maps to this one shared object.
    assertSame(OutputProfileOptionNotFoundEventTraceFile, profiles["NoOutput"])
  }

  @Test
  fun aRelativeTraceOfAProfileWithoutEnvironmentLiesInItsGenerationDirectory(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeSettings.getInstance(project).profiles = listOf(
      CMakeSettings.Profile("Relative", toolchainName = "No such toolchain", generationOptions = "--profiling-format=google-trace --profiling-output=trace.json"))
    CMakeWorkspace.getInstance(project).scheduleReload(false)

    val traced = CMakeTraceToolWindowUi(project).getProfiles().getValue("Relative") as SuccessfulEventTraceFileContainer
    // The expected path is trace.json under the generation directory, made absolute.
    assertEquals(traced.generatorDir.toPath().resolve("trace.json").toAbsolutePath(),
                 ApplicationManager.getApplication().executeOnPooledThread(Callable { traced.hostMachinePath }).get())
  }
}
