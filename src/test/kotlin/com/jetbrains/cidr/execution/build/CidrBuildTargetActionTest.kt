/*
 * Checks what CidrBuildTargetAction shows and what it builds. Each test starts the application,
 * opens a project on a temporary directory, and updates the action with an event whose data
 * context answers only the project. With no CidrBuildConfigurationProvider registered, the action
 * stays visible but disabled. With one registered and a long-named run configuration selected, it
 * is enabled and shows a shortened name. Performing it then starts a single incremental build of
 * the provider's configuration.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTaskManager
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CidrBuildTargetActionTest {
  /**
   * Minimal run configuration holding a project and a name; a null name is stored as an empty one.
   */
  private class Config(private val project: Project, private var name: String) : UserDataHolderBase(), RunConfiguration {
    override fun getProject() = project
    override fun getName() = name
    override fun setName(name: String?) { this.name = name.orEmpty() }
    override fun clone(): RunConfiguration = Config(project, name)
  }

  /**
   * The data context returns the project for the PROJECT key and null for every other key.
   */
  private fun event(project: Project) = AnActionEvent.createFromDataContext("test", null, DataContext { id ->
    if (id == CommonDataKeys.PROJECT.name) project else null
  })

  /**
   * Providers are registered in the global extension area, so it is reset after each test.
   */
  @AfterEach
  fun forgetRegisteredProviders() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun disabledWithoutBuildableConfigurations(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val e = event(project)
    CidrBuildTargetAction().update(e)
    assertTrue(e.presentation.isVisible)
    assertFalse(e.presentation.isEnabled)
    // When disabled, the text is plain "Build" with no configuration name.
    assertEquals("Build", e.presentation.text)
  }

  @Test
  fun buildsTheProvidedConfigurationUnderAShortenedName(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val buildConfiguration = object : CidrBuildConfiguration {
      override val name = "Debug"
    }
    // The provider offers the same single build configuration for any project.
    ExtensionsAreaImpl.getInstance().registerExtension(CidrBuildConfigurationProvider.EP_NAME.name, object : CidrBuildConfigurationProvider {
      override fun getBuildableConfigurations(project: Project) = listOf(buildConfiguration)
    })
    val runConfiguration = Config(project, "a-run-configuration-with-a-long-name")
    // The selected settings expose only the configuration and its name.
    RunManager.getInstance(project).selectedConfiguration = object : RunnerAndConfigurationSettings {
      override fun getConfiguration() = runConfiguration
      override fun getName() = runConfiguration.name
    }

    val action = CidrBuildTargetAction()
    val e = event(project)
    action.update(e)
    assertTrue(e.presentation.isEnabled)
    // The text has the form Build 'name'; stripping that wrapper leaves the name as shown.
    val shownName = e.presentation.text!!.removePrefix("Build '").removeSuffix("'")
    assertEquals(CidrBuildTargetAction.MAX_CONFIGURATION_NAME_LENGTH, shownName.length)
    // The shortened name keeps the start and the end of the original and contains an ellipsis
    // character.
    assertTrue(shownName.startsWith("a-run") && shownName.endsWith("name") && '\u2026' in shownName, shownName)

    action.actionPerformed(e)
    // single requires that performing the action started exactly one task, and it must be a
    // ProjectModelBuildTask.
    val task = ProjectTaskManager.getInstance(project).startedTasks.single() as ProjectModelBuildTask<*>
    assertEquals(listOf(buildConfiguration), task.buildableElements)
    // The build is incremental and covers only the provider's configuration.
    assertTrue(task.isIncrementalBuild)
  }
}
