/*
 * Checks the toolbar selector for debug targets and the actions that switch the feature on. The
 * selector stays hidden until the advanced setting is on. Its popup then starts with an edit
 * action and a separator, followed by one action per target of the selected run configuration.
 * Performing a target's action makes it the project's selected target, and the selector then shows
 * that target's name. Each test restores the setting, and where needed the native selection, in
 * finally, because both are shared beyond the test.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.RunManager
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerConfigurationType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JPanel

/** The debug-target selector of the toolbar: hidden until debug targets are on, then it offers the targets of the run. */
class EmbeddedDebugTargetsComboboxActionTest {
  @Test
  fun offersTheTargetsOfTheSelectedRunAndSelectsOne(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val runManager = RunManager.getInstance(project)
    val serverType = CustomGdbServerConfigurationType()
    // This custom GDB server configuration becomes the "Board" target offered for the application.
    runManager.addConfiguration(runManager.createConfiguration("Board", serverType.configurationFactories.single()))
    // The CMake application configuration is wrapped in settings and selected, so the selector
    // reads its targets.
    val application = runManager.createConfiguration(CMakeAppRunConfiguration(project, null, "app"), serverType.configurationFactories.single())
    runManager.addConfiguration(application)
    runManager.selectedConfiguration = application
    val context = SimpleDataContext.getProjectContext(project)
    val action = EmbeddedDebugTargetsComboboxAction()

    val hidden = AnActionEvent.createFromDataContext("toolbar", null, context)
    action.update(hidden)
    assertFalse(hidden.presentation.isVisible)

    AdvancedSettings.setBoolean("clion.debug.targets.enabled", true)
    try {
      // The popup group is built while the setting is on. Its first two children are fixed, and
      // the targets follow.
      val actions = action.createPopupActionGroup(JPanel(), context).getChildren(null)
      assertTrue(actions[0] is DebugTargetsEditAction)
      assertTrue(actions[1] is Separator)
      // Native comes before Board, so the last action is Board.
      assertEquals(listOf("Native", "Board"), actions.drop(2).map { it.templateText })

      actions.last().actionPerformed(AnActionEvent.createFromDataContext("popup", null, context))
      assertEquals("Board", project.service<DebugTargetService>().selectedDebugTarget.displayName)
      val shown = AnActionEvent.createFromDataContext("toolbar", null, context)
      action.update(shown)
      // After the selection, the toolbar text switches to the chosen target's name.
      assertEquals("Board", shown.presentation.text)
    }
    finally {
      AdvancedSettings.setBoolean("clion.debug.targets.enabled", false)
      project.service<DebugTargetService>().selectedDebugTarget = NativeDebugTarget
    }
  }

  @Test
  fun enablingDebugTargetsShowsTheToolbarPartAndIsThenDisabled(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val context = SimpleDataContext.getProjectContext(project)
    fun event() = AnActionEvent.createFromDataContext("toolbar", null, context)
    val enable = EnableDebugTargetsAction()
    val group = DebugTargetsActionGroup()
    try {
      // The group is hidden before the feature is enabled.
      val before = event().also { group.update(it) }
      assertFalse(before.presentation.isVisible)
      enable.actionPerformed(event())
      // Performing the enable action sets the advanced setting, and the group then becomes
      // visible.
      assertTrue(AdvancedSettings.getBoolean("clion.debug.targets.enabled"))
      assertTrue(event().also { group.update(it) }.presentation.isVisible)
      // Once the feature is on, the enable action is disabled.
      assertFalse(event().also { enable.update(it) }.presentation.isEnabled)
    }
    finally {
      AdvancedSettings.setBoolean("clion.debug.targets.enabled", false)
    }
  }
}
