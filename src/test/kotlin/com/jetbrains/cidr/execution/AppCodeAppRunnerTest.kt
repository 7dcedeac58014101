/*
 * Checks which executors AppCodeAppRunner accepts for a template Xcode application run
 * configuration, and that it turns down a profile of another type.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeAppRunnerTest {
  @Test
  fun runsAndDebugsXcodeApplicationsOnly(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val app = AppCodeAppRunConfigurationType.getInstance().configurationFactories[0].createTemplateConfiguration(project)
    val runner = AppCodeAppRunner()

    assertEquals(listOf(true, true, false),
                 listOf(DefaultRunExecutor.EXECUTOR_ID, DefaultDebugExecutor.EXECUTOR_ID, "Coverage").map { runner.canRun(it, app) })
    assertEquals(false, runner.canRun(DefaultRunExecutor.EXECUTOR_ID, com.intellij.execution.configurations.RunProfile { "other" }),
                 "a profile of another build system is left to its runners")
  }
}
