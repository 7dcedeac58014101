/*
 * Starts the application, opens a project in a temporary directory and builds configuration
 * contexts from bare Locations. The producer's result then yields a profile state per executor
 * through an execution environment built for that executor.
 */
package com.jetbrains.cidr.cpp.execution.debugger

import com.intellij.execution.Location
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.jetbrains.cmake.psi.CMakeElementFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The CMake gutter's run: the registered producer makes the configure-step run of a CMake file; a debug run gets a port and token. */
class CMakeListRunConfigurationTest {
  @Test
  fun `a CMake file gives a configure run whose debug state carries a debug port and its token in a file`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Exactly one producer of this class must be registered; single fails otherwise.
    val producer = ExtensionPointName.create<RunConfigurationProducer<*>>("com.intellij.runConfigurationProducer").extensionList
      .filterIsInstance<CMakeListRunConfigurationProducer>().single()
    // A context made only from a location holding the element and the project.
    fun context(element: PsiElement) = ConfigurationContext.createEmptyContextForLocation(object : Location<PsiElement>() {
      override fun getPsiElement() = element
      override fun getProject(): Project = project
    })
    // The configuration is named after the project, not after the project() call in the file.
    val configuration = producer.createConfigurationFromContext(context(CMakeElementFactory.createFile(project, "project(demo)")))!!
    assertEquals(project.name, configuration.name)
    // An element that is not from a CMake file gives no configuration.
    assertNull(producer.createConfigurationFromContext(context(object : com.intellij.psi.impl.PsiElementBase() {})))

    fun state(executor: com.intellij.execution.Executor) = configuration.getState(executor,
      ExecutionEnvironmentBuilder(project, executor).runProfile(configuration).build()) as CMakeRunProfileState
    // Only the debug executor's state gets a port, a positive number, and a token file whose text
    // is the token.
    assertNull(state(DefaultRunExecutor.getRunExecutorInstance()).debugPort)
    val debug = state(DefaultDebugExecutor.getDebugExecutorInstance())
    assertTrue(debug.debugPort!! > 0)
    assertEquals(debug.debugToken, debug.debugTokenFile!!.readText())
    assertTrue(CMakeListRunner().canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration))
  }
}
