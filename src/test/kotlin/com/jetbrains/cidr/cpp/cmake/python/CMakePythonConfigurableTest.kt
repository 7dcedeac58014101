/*
 * The test opens a plain CMake project and checks that no check box appears before the project is
 * linked. After linking, with interpreter propagation turned on, it clicks the box, checks
 * isModified and the stored pythonState before and after apply, and turns the option off again in
 * a finally block.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.idea.startApplication
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.ThreeState
import com.intellij.util.ui.ThreeStateCheckBox
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path

/** The Python page of a loaded plain CMake project keeps the check box's state until applied, and applies it to the Python settings. */
class CMakePythonConfigurableTest {
  /**
   * Flattens the component hierarchy in pre-order, the component itself first, so a search sees
   * every nested child.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  @Test
  fun theCheckedBoxIsAppliedToThePythonSettings(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = CMakePythonSettingsService.getInstance(project)
    assertFalse(CMakePythonConfigurable(project).createComponent().tree().any { it is ThreeStateCheckBox }, "no CMake project is loaded")

    CMakeWorkspace.getInstance(project).linkCMakeProject(dir.toFile())
    // Turned on after linking and before the configurable is made. The finally block turns it back
    // off because advanced settings outlive the test.
    AdvancedSettings.setBoolean("cmake.python.propagate.interpreter", true)
    try {
      val configurable = CMakePythonConfigurable(project)
      // single() requires exactly one such box on the page.
      val box = configurable.createComponent().tree().filterIsInstance<ThreeStateCheckBox>().single()
      assertFalse(configurable.isModified)
      box.doClick()
      assertTrue(configurable.isModified)
      // The click alone leaves the stored state at UNSURE; only apply writes it.
      assertEquals(ThreeState.UNSURE, settings.pythonState)
      configurable.apply()
      // One click from UNSURE is expected to give YES once applied.
      assertEquals(ThreeState.YES, settings.pythonState)
      // After apply the page matches the settings again, so it reports no change.
      assertFalse(configurable.isModified)
    }
    finally {
      AdvancedSettings.setBoolean("cmake.python.propagate.interpreter", false)
    }
  }
}
