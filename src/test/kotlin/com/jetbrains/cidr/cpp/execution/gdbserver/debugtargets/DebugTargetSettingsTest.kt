/*
 * Checks the settings page that lists debug targets, the toolbar action that opens it, and the
 * action that copies selected help text into the server arguments field. The first test adds a
 * custom GDB server configuration as the only named target. It then turns on the advanced setting
 * and selects a non-native target before checking that the action shows. On the page it checks the
 * listed names, the unmodified state, and selection by unique id. The second test builds a help
 * component with a text field as its arguments editor and drives the insert action through a data
 * context that returns the help pane.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.RunManager
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerConfigurationType
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerRunConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JTextField
import javax.swing.tree.DefaultMutableTreeNode

/** The debug target settings page, the action that opens it, and the server help's insert action. */
class DebugTargetSettingsTest {
  @Test
  fun settingsPageListsTheTargetsAndTheActionFollowsTheChosenOne(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val runManager = RunManager.getInstance(project)
    // The custom GDB server configuration is added to the RunManager, so it is listed as a debug
    // target.
    val board = runManager.createConfiguration("Board", CustomGdbServerConfigurationType().configurationFactories.single())
    runManager.addConfiguration(board)
    val context = SimpleDataContext.getProjectContext(project)
    fun event() = AnActionEvent.createFromDataContext("toolbar", null, context)
    val openSettings = OpenSettingsAction()

    // While the advanced setting is off, the open-settings action is hidden.
    assertFalse(event().also { openSettings.update(it) }.presentation.isVisible)
    AdvancedSettings.setBoolean("clion.debug.targets.enabled", true)
    try {
      project.service<DebugTargetService>().selectedDebugTarget = project.service<DebugTargetService>().getTargetsFor(
        com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration(project, null, "app")).last()
      assertTrue(event().also { openSettings.update(it) }.presentation.isVisible)

      val configurable = NamedDebugTargetConfigurable(project)
      // createComponent builds the tree and editors that the checks below read.
      configurable.createComponent()
      // Only "Board" is listed, so the native target has no editor on this page.
      assertEquals(listOf("Board"), configurable.editors.map { it.currentName() }.toList())
      // Straight after the page is built, before any edits, it reports no changes.
      assertFalse(configurable.isModified)
      // The selection is cleared first, so the path read below can only come from
      // selectDebugTarget.
      configurable.tree.clearSelection()
      configurable.selectDebugTarget((board.configuration as CustomGdbServerRunConfiguration).uniqueID)
      // The selected node holds a DebugTargetEditor whose config is the very settings object added
      // above.
      assertSame(board, ((configurable.tree.selectionPath!!.lastPathComponent as DefaultMutableTreeNode).userObject as DebugTargetEditor).config)
      configurable.disposeUIResources()
    }
    finally {
      AdvancedSettings.setBoolean("clion.debug.targets.enabled", false)
      // Resetting the selection too keeps the service state from carrying into other tests in the
      // same project service.
      project.service<DebugTargetService>().selectedDebugTarget = NativeDebugTarget
    }
  }

  @Test
  fun insertTextPutsTheSelectedHelpIntoTheArguments(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val disposable = Disposer.newDisposable()
    // The help component uses the service's coroutine scope and is tied to a disposable that is
    // released at the end of the test.
    val help = HelpComponent(project.service<DebugTargetService>().coroutineScope, disposable)
    val arguments = JTextField("-f board.cfg")
    // The caret sits at the end of the text, so inserted text is appended.
    arguments.caretPosition = arguments.text.length
    help.argumentsEditor = arguments
    val pane = help.HelpEditorPane()
    // Plain text makes the select offsets below match characters of "--port 3333" one for one.
    pane.contentType = "text/plain"
    pane.text = "--port 3333"
    val action = InsertTextAction()
    // The data context answers only "contextComponent", with the pane, which is how the action
    // finds the selected text.
    val event = { AnActionEvent.createFromDataContext("popup", null, DataContext { id -> if (id == "contextComponent") pane else null }) }

    pane.select(0, 0)
    // An empty selection leaves the action disabled.
    assertFalse(event().also { action.update(it) }.presentation.isEnabled)
    pane.select(0, 6)
    // Offsets 0 to 6 select "--port", which enables the action.
    assertTrue(event().also { action.update(it) }.presentation.isEnabled)
    action.actionPerformed(event())
    // The selection is inserted at the caret with no space added, giving "-f board.cfg--port".
    assertEquals("-f board.cfg--port", arguments.text)
    Disposer.dispose(disposable)
  }
}
