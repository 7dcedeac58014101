/*
 * Checks when the activator's build listener opens the build tool window. A fake window with the
 * id Messages is registered with the project's tool window manager and records show and hide
 * calls. Builds of a configuration that is not a CMake one leave the window alone. A CMake build
 * shows it on start by default; once the settings ask for it only on warnings, it is hidden on
 * start and shown after a failed finish. The settings are restored in finally, so the defaults
 * return even when an assertion fails.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildId
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CLionBuildToolWindowActivatorTest {
  /**
   * Keeps visibility in a field: show sets it, hide clears it, and both ignore the callback.
   */
  private class Window : ToolWindow {
    var visible = false
    override fun getId() = "Messages"
    override fun isAvailable() = true
    override fun isVisible() = visible
    override fun show(runnable: Runnable?) { visible = true }
    override fun hide(runnable: Runnable?) { visible = false }
  }

  @Test
  fun `only CMake builds open the build window, on start or on a failed finish`(@TempDir dir: Path) {
    // Plugin descriptors are loaded from the test's class loader before the application starts;
    // the activator is later fetched as a project service.
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val window = Window()
    ToolWindowManager.getInstance(project).registerToolWindow(window)
    val listener = CLionBuildToolWindowActivator.BuildListener(project)
    // A CMake configuration with no product file is enough here; it only has to be a CMake
    // configuration.
    val cmake = CMakeConfiguration("Debug", "Debug", dir.toFile(), null, dir.toFile(), CMakeConfiguration.TargetType.EXECUTABLE)
    val other = object : CidrBuildConfiguration { override val name = "other" }
    // All flags false and zero; this result is treated below as a failed build.
    val failed = CidrBuildResult(false, false, 0)

    // The same build id is used for the start and the finish of one build.
    listener.beforeStarted(CidrBuildEvent(other, CidrBuildTaskType.BUILD, CidrBuildId(1)))
    listener.afterFinished(CidrBuildEvent(other, CidrBuildTaskType.BUILD, CidrBuildId(1)), failed)
    assertFalse(window.visible, "a build of another build system leaves the window alone")

    listener.beforeStarted(CidrBuildEvent(cmake, CidrBuildTaskType.BUILD, CidrBuildId(2)))
    assertTrue(window.visible, "shown on start by default")

    val activator = project.service<CLionBuildToolWindowActivator>()
    activator.setShowAlways(false)
    activator.setShowOnlyOnWarning(true)
    try {
      listener.beforeStarted(CidrBuildEvent(cmake, CidrBuildTaskType.BUILD, CidrBuildId(3)))
      assertFalse(window.visible, "hidden on start when shown only on warnings")
      listener.afterFinished(CidrBuildEvent(cmake, CidrBuildTaskType.BUILD, CidrBuildId(3)), failed)
      assertTrue(window.visible, "a failed build opens it")
    }
    finally {
      activator.setShowAlways(true)
      activator.setShowOnlyOnWarning(false)
    }
  }
}
