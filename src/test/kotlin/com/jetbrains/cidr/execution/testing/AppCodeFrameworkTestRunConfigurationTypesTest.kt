/*
 * Exercises the framework test run configuration types inside a started application and an opened
 * project. For the Boost, Google Test and Catch types it checks the class of the first editor tab
 * and that the before-run provider makes an enabled task, while an OCUnit configuration gets none.
 * It then follows a Boost configuration from its before-run step to the command line it builds. It
 * carries a suite and test through the Google Test editor into a second configuration, and checks
 * that the Google Test console converts output with the Google converter.
 */
package com.jetbrains.cidr.execution.testing

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.options.SettingsEditorGroup
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.execution.testing.boost.AppCodeBoostTestRunConfigurationType
import com.jetbrains.cidr.execution.testing.boost.CidrBoostTestRunConfigurationEditor
import com.jetbrains.cidr.execution.testing.google.AppCodeGoogleTestRunConfigurationType
import com.jetbrains.cidr.execution.testing.google.CidrGoogleOutputToGeneralTestEventsConverter
import com.jetbrains.cidr.execution.testing.google.CidrGoogleTestConsoleProperties
import com.jetbrains.cidr.execution.testing.google.CidrGoogleTestRunConfigurationEditor
import com.jetbrains.cidr.execution.testing.tcatch.AppCodeCatchTestRunConfigurationType
import com.jetbrains.cidr.execution.testing.tcatch.CidrCatchTestRunConfigurationEditor
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitRunConfigurationType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeFrameworkTestRunConfigurationTypesTest {
  @Test
  fun typesMakeFrameworkConfigurationsWithTheirEditorsAndBeforeRunStep(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val provider = CidrBeforeTestRunTaskProvider()
    // Maps each type to the editor class expected as the first tab of its settings group.
    val editors = mapOf(AppCodeBoostTestRunConfigurationType.getInstance() to CidrBoostTestRunConfigurationEditor::class.java,
                        AppCodeGoogleTestRunConfigurationType.getInstance() to CidrGoogleTestRunConfigurationEditor::class.java,
                        AppCodeCatchTestRunConfigurationType.getInstance() to CidrCatchTestRunConfigurationEditor::class.java)
    for ((type, editor) in editors) {
      val configuration = type.factory.createTemplateConfiguration(project) as AppCodeTestRunConfigurationEx
      val group = configuration.configurationEditor as SettingsEditorGroup<*>
      // The display name is the failure message, so a mismatch names the type that failed.
      assertInstanceOf(editor, group.editors[0].second, type.displayName)
      // Every converting type gets a before-run task that is already enabled.
      assertTrue(provider.createTask(configuration)!!.isEnabled)
    }
    val ocunit = AppCodeOCUnitRunConfigurationType.getInstance().configurationFactories[0].createTemplateConfiguration(project)
    assertNull(provider.createTask(ocunit), "not a converting test type")
  }

  @Test
  fun beforeRunStepLetsTestsRunUntilTheSymbolsCanTell(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = AppCodeBoostTestRunConfigurationType.getInstance().factory.createTemplateConfiguration(project) as AppCodeTestRunConfigurationEx
    val provider = CidrBeforeTestRunTaskProvider()
    val task = provider.createTask(configuration)!!
    val env = ExecutionEnvironment(project, DefaultRunExecutor(), configuration)
    // With no suite or test set, the step lets the run go ahead; the message names that case.
    assertTrue(provider.executeTask(DataContext.EMPTY_CONTEXT, configuration, env, task), "all tests")

    configuration.testData.testSuite = "Math"
    configuration.testData.testName = "adds"
    // The suggested name joins suite and test with a slash, the same form the Boost run path uses
    // below.
    assertEquals("Math/adds", configuration.suggestedName())
    // Symbols are not loaded in this bare project, so the named test is not looked up and the run
    // still goes ahead.
    assertTrue(provider.executeTask(DataContext.EMPTY_CONTEXT, configuration, env, task), "no symbols loaded: not looked up")

    // The command line starts empty, so the only parameter afterwards is the one the state adds
    // for the chosen test.
    val commandLine = GeneralCommandLine()
    (configuration.getState(env.executor, env) as CidrTestCommandLineState<*>).prepareCommandLine(commandLine)
    assertEquals(listOf("--run_test=Math/adds"), commandLine.parametersList.list)
  }

  @Test
  fun editorCarriesSuiteAndTestBetweenConfigurations(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val type = AppCodeGoogleTestRunConfigurationType.getInstance()
    val from = type.factory.createTemplateConfiguration(project) as AppCodeTestRunConfigurationEx
    from.testData.testSuite = "Math"
    from.testData.testName = "Adds"
    val editor = type.createEditor(project)
    // The component is requested before any values are loaded into the editor or applied from it.
    editor.component
    editor.resetFrom(from)
    val to = type.factory.createTemplateConfiguration(project) as AppCodeTestRunConfigurationEx
    editor.applyTo(to)
    // Google Test joins suite and test with a dot, so the carried values read back as Math.Adds.
    assertEquals("Math.Adds", to.testData.formatTestMethod())
  }

  @Test
  fun googleRunConsoleConvertsThroughTheGoogleConverter(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = AppCodeGoogleTestRunConfigurationType.getInstance().factory.createTemplateConfiguration(project) as AppCodeTestRunConfigurationEx
    val env = ExecutionEnvironment(project, DefaultRunExecutor(), configuration)
    val state = configuration.getState(env.executor, env) as CidrTestCommandLineState<*>
    // A plain text console builder is passed in, yet the state returns a test runner console,
    // which this cast relies on.
    val console = state.createConsole(TextConsoleBuilderImpl(project)) as SMTRunnerConsoleView
    val properties = console.properties as CidrGoogleTestConsoleProperties
    // The console properties keep the configuration they were made for.
    assertEquals(configuration, properties.configuration)
    // The converter made for this console is the Google Test one, which turns raw output into test
    // events.
    assertInstanceOf(CidrGoogleOutputToGeneralTestEventsConverter::class.java, properties.createTestEventsConverter("gtest", console))
  }
}
