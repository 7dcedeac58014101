/*
 * Checks the indexer panel's handlers while no indexer has been started. Toggling the skip-bodies
 * or the deprioritize check box fails, so both the setting and the box go back to their earlier
 * value. The pause handler leaves the button label unchanged, and the console explains why.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.InnerCell
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.ActionEvent
import java.nio.file.Path

class IndexerPanelHandlersTest {
  @Test
  fun withNoStartedIndexerTheCheckBoxesAndThePauseButtonGoBack(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = ClangdSettings.getInstance(project)
    val panel = ClangdIndexerPanel(project)
    // The panel's console; each handler under test is given it for its output.
    val console = panel.indexAppState.appConsoleView!!

    // the update fails, so the setting and the checkbox get their old value back
    val skipBodies = JBCheckBox("Skip function bodies", settings.indexerSkipBodies)
    // Invoking the configurator on the box attaches its handler; the box starts from the current
    // setting.
    SkipBodiesCheckBoxConfigurator(InnerCell(), panel, project, console)(skipBodies)
    skipBodies.doClick(0)
    // Starting from false, the click turns the box on, and the failed update restores both the
    // setting and the box to off.
    assertFalse(settings.indexerSkipBodies)
    assertFalse(skipBodies.isSelected)

    val deprioritize = JBCheckBox("Deprioritize update", settings.indexerRestrictUpdatingThreads)
    DeprioritizeUpdateConfigurator(InnerCell(), panel, project, console)(deprioritize)
    deprioritize.doClick(0)
    // Here the setting starts true: the click unchecks the box, and the rollback brings back true.
    assertTrue(settings.indexerRestrictUpdatingThreads)
    assertTrue(deprioritize.isSelected)

    // the label flips only after the command succeeded
    PauseButtonHandler(panel, project, console)(ActionEvent(this, 0, "Pause"))
    assertEquals("Pause", panel.indexAppState.pauseButton!!.text)
    // The console message shows the command was refused because no indexer had started, which is
    // why the label stayed "Pause".
    assertTrue((console as ConsoleViewImpl).text.contains("Service is not started yet!"))
  }
}
