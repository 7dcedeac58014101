/*
 * Checks what the rerun-failed-tests action starts for an OCUnit run. A console tree of three
 * suites with two failed tests is built, the action runs against it, and the scope of the new run
 * is read from the environment it starts. The same tree is tried with XCTest and with Quick
 * locators: for the first, single failed methods are rerun, and for the second, whole suites.
 * Started environments are counted before the action, so that only the run the action starts is
 * examined.
 */
package com.jetbrains.cidr.execution.testing.unit

import com.intellij.execution.ExecutionManager
import com.intellij.execution.Location
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTestLocator
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.execution.testing.CidrTestLocation
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkTypes
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestScopeElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeOCUnitRerunFailedTestsActionTest {
  /** Finds each test of the tree as a test object of the given framework, as the OCUnit locator does once symbols are loaded. */
  private class Locator(val type: OCTestFrameworkTypes) : SMTestLocator {
    /**
     * Every path, whether suite or test, maps to one location whose scope element is made from
     * that path. The test object's other fields are left null or empty.
     */
    override fun getLocation(protocol: String, path: String, project: Project, scope: GlobalSearchScope): List<Location<*>> =
      listOf(CidrTestLocation(project, OCUnitTestObject(type, null, null, null, null, emptySet(), false, false,
                                                        OCUnitTestScopeElement.createFromPath(path)), protocol))
  }

  @Test
  fun rerunRunsTheFailedTestsOrForQuickTheirSuites(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = AppCodeOCUnitRunConfigurationType.getInstance().configurationFactories[0]
      .createTemplateConfiguration(project) as AppCodeOCUnitRunConfiguration
    val env = ExecutionEnvironment(project, DefaultRunExecutor(), configuration)
    // One command line state is made here and shared by both reruns.
    val state = configuration.getState(env.executor, env) as AppCodeOCUnitCommandLineState

    // Returns the rerun's scope pattern, or null when the action starts no run or more than one.
    fun rerunScope(type: OCTestFrameworkTypes): String? {
      val console = SMTRunnerConsoleView()
      val locator = Locator(type)
      // A node is a suite when it has children. Its name is the last path part, and its location
      // URL uses the ocunit protocol. A failed node is marked failed after its children are added.
      fun node(path: String, failed: Boolean = false, vararg children: SMTestProxy) =
        SMTestProxy(path.substringAfterLast('/'), children.isNotEmpty(), "ocunit://$path").also { n ->
          n.setLocator(locator)
          children.forEach { n.addChild(it) }
          if (failed) n.setTestFailed("boom", null, false)
        }
      val root = console.resultsViewer.testsRootNode
      // testA and testD fail. BarTests has no failure, so it must appear in neither rerun.
      root.addChild(node("FooTests", false, node("FooTests/testA", true), node("FooTests/testB")))
      root.addChild(node("BarTests", false, node("BarTests/testC")))
      root.addChild(node("BazTests", false, node("BazTests/testD", true)))
      val started = ExecutionManager.getInstance(project).startedEnvironments.size
      // The data context holds only the execution environment of the first run.
      AppCodeOCUnitRerunFailedTestsAction(console, state).actionPerformed(AnActionEvent.createFromDataContext(
        "test", null, SimpleDataContext.builder().add(ExecutionDataKeys.EXECUTION_ENVIRONMENT, env).build()))
      val rerun = ExecutionManager.getInstance(project).startedEnvironments.drop(started).singleOrNull() ?: return null
      // The started profile is the action's rerun profile, and its scope is read back as a
      // comma-separated pattern.
      return (rerun.runProfile as AppCodeOCUnitRerunFailedTestsAction.AppCodeRerunTestProfile).scope.asPattern
    }

    // The pattern follows tree order, with FooTests before BazTests.
    assertEquals("FooTests/testA,BazTests/testD", rerunScope(OCTestFrameworkTypes.XCTEST), "XCTest reruns single failed methods")
    assertEquals("FooTests,BazTests", rerunScope(OCTestFrameworkTypes.QUICK), "Quick reruns the suites that failed")
  }
}
