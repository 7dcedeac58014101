/*
 * Checks which tests an OCUnit configuration's command line state selects: from its suite and test
 * name on a normal run, or from a given scope on a rerun. Each call to scope() builds a new state,
 * so a change to the test data shows in the next check. The last check starts the launcher and
 * expects it to fail here.
 */
package com.jetbrains.cidr.execution.testing.unit

import com.intellij.execution.ExecutionException
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestScopeElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeOCUnitRunConfigurationTest {
  @Test
  fun stateRunsTheSelectedTestsOrOnRerunTheFailedOnes(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = AppCodeOCUnitRunConfigurationType.getInstance().configurationFactories[0]
      .createTemplateConfiguration(project) as AppCodeOCUnitRunConfiguration
    val executor = DefaultRunExecutor()
    val env = ExecutionEnvironment(project, executor, configuration)

    // The pattern is empty with no suite. With a suite it is the suite name, and with a test as
    // well, suite and test joined by a slash.
    fun scope() = (configuration.getState(executor, env) as AppCodeOCUnitCommandLineState).testScope().asPattern
    assertEquals("", scope(), "no suite: the whole bundle")
    configuration.testData.testSuite = "FooTests"
    assertEquals("FooTests", scope())
    configuration.testData.testName = "testBar"
    assertEquals("FooTests/testBar", scope())

    // Starts from the empty scope and adds two elements. The pattern lists them in that order,
    // separated by a comma.
    val failed = AppCodeOCUnitCommandLineState.EMPTY_TEST_SCOPE_PRODUCER.get()
      .addScopeElement(OCUnitTestScopeElement("FooTests", "testA"))
      .addScopeElement(OCUnitTestScopeElement("BarTests", "testB"))
    // A profile made from a scope hands that same scope object to its state, so a rerun selects
    // exactly those tests.
    val rerun = configuration.createTestRunProfile(failed).getState(executor, env) as AppCodeOCUnitCommandLineState
    assertSame(failed, rerun.testScope())
    assertEquals("FooTests/testA,BarTests/testB", rerun.testScope().asPattern)

    assertThrows<ExecutionException>("no Xcode here to start the bundle") { rerun.launcher.startProcess(rerun) }
  }
}
