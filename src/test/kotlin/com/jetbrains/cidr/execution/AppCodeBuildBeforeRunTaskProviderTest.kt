/*
 * Checks the Xcode build-before-run task and extension debugging on a template
 * AppCodeAppRunConfiguration in an empty project. The provider is taken from the registered
 * BeforeRunTaskProvider extensions, must create an enabled task for the Xcode run and none for a
 * CMake run, and must stop the run when there is nothing to build. configureAppExtensionsIfNeeded
 * succeeds when extension debugging is off, and fails once it is on but no destination is given.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionInfo
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeBuildBeforeRunTaskProviderTest {
  @Test
  fun `the Xcode build before run is offered to Xcode runs and stops a run with nothing to build`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // single() fails the test unless exactly one registered provider is an
    // AppCodeBuildBeforeRunTaskProvider.
    val provider = BeforeRunTaskProvider.EP_NAME.extensionList.single { it is AppCodeBuildBeforeRunTaskProvider }
    val run = AppCodeAppRunConfigurationType.getInstance().configurationFactories[0].createTemplateConfiguration(project)
      as AppCodeAppRunConfiguration

    val task = provider.createTask(run)!!
    assertTrue(task.isEnabled)
    // A CMake run gets no task from this provider.
    assertNull(provider.createTask(CMakeAppRunConfiguration(project, null, "app")))
    // No Xcode destination is selected, so there is no build configuration and the run does not start.
    val environment = ExecutionEnvironment(project, DefaultRunExecutor.getRunExecutorInstance(), run)
    assertFalse(provider.executeTask(DataContext.EMPTY_CONTEXT, run, environment, task))
  }

  @Test
  fun `extension debugging needs a destination to pick the host app on`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val run = AppCodeAppRunConfigurationType.getInstance().configurationFactories[0].createTemplateConfiguration(project)
      as AppCodeAppRunConfiguration

    // Extension debugging is off, so there is nothing to configure and the call succeeds even with
    // a null destination.
    assertTrue(ApplicationExtensionDebugInfoConfigurator.configureAppExtensionsIfNeeded(run, null))
    run.setIsConfiguredForExtensionsDebugging(true)
    run.appExtensionInfo = ApplicationExtensionInfo("com.example.app.widget", "com.apple.widget-extension")
    // With extension debugging on, the host app has to be picked on a destination, so a null
    // destination makes the call fail.
    assertFalse(ApplicationExtensionDebugInfoConfigurator.configureAppExtensionsIfNeeded(run, null))
  }
}
