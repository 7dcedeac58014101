/*
 * Checks that CidrTestingFrameworkUsagesCollector counts a project's run configurations by testing
 * framework id. Fake configurations are registered in the opened project's RunManager. Each
 * collected metric is then folded into a map from its framework_id field to its count field.
 */
package com.jetbrains.cidr.statistics

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.cidr.execution.CidrRunConfigurationWithFrameworkInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CidrTestingFrameworkUsagesCollectorTest {
  /**
   * Run configuration that carries only a project and a name; setName stores null as an empty
   * name, and clone copies both values.
   */
  private open class Config(private val project: Project, private var name: String) : UserDataHolderBase(), RunConfiguration {
    override fun getProject() = project
    override fun getName() = name
    override fun setName(name: String?) { this.name = name.orEmpty() }
    override fun clone(): RunConfiguration = Config(project, name)
  }

  /**
   * Adds a framework id, which may be null, through CidrRunConfigurationWithFrameworkInfo.
   */
  private class TestConfig(project: Project, name: String, private val framework: String?) :
    Config(project, name), CidrRunConfigurationWithFrameworkInfo {
    override fun getFrameworkId() = framework
  }

  /**
   * Registers a configuration wrapped in settings that expose only the configuration and its name.
   */
  private fun RunManager.add(configuration: RunConfiguration) = addConfiguration(object : RunnerAndConfigurationSettings {
    override fun getConfiguration() = configuration
    override fun getName() = configuration.name
  })

  @Test
  fun countsRunConfigurationsPerFramework(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val runManager = RunManager.getInstance(project)
    runManager.add(TestConfig(project, "a", "gtest"))
    runManager.add(TestConfig(project, "b", "gtest"))
    runManager.add(TestConfig(project, "c", "catch"))
    // Neither the null framework id nor the plain configuration appears in the result, so the
    // expected map holds only gtest with 2 and catch with 1.
    runManager.add(TestConfig(project, "d", null))
    runManager.add(Config(project, "app"))

    val counts = CidrTestingFrameworkUsagesCollector().getMetrics(project)
      .associate { it.data.build()["framework_id"] to it.data.build()["count"] }

    assertEquals(mapOf("gtest" to 2, "catch" to 1), counts)
  }
}
