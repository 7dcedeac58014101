/*
 * Tests the RML log panel. The "Build CFG" button logs why it builds nothing: first because the
 * dfa dev-mode registry key is off, then, with the key on, because no file is open. A disposed
 * panel also receives nothing more from the class-level log. Both tests run an empty invokeAndWait
 * before reading the console, so anything already queued on the event dispatch thread runs first.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities

class RMLLogPanelTest {
  @Test
  fun buildCfgLogsWhyItBuildsNothingOutsideDevModeAndWithoutAnOpenFile(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val panel = RMLLogPanel(project)
    // Same breadth-first walk over the panel's container tree, used to find the button.
    val parts = generateSequence(listOf(panel as Container)) { level -> level.flatMap { it.components.filterIsInstance<Container>() }.ifEmpty { null } }.flatten().toList()
    val buildCfg = parts.filterIsInstance<JButton>().single { it.text == "Build CFG" }
    val devMode = Registry.get("clion.dfa.dev.mode")

    buildCfg.doClick()
    // Dev mode is switched on for the second click only and restored in finally, so the registry
    // key does not stay on for later tests in the same application.
    devMode.setValue(true)
    try {
      buildCfg.doClick()
    }
    finally {
      devMode.setValue(false)
    }
    SwingUtilities.invokeAndWait {}

    // One line per click, in click order: dev mode off, then no current PsiFile.
    assertEquals("[OCRmlBuildCFGRequestHandler] Not in debug mode. You should enable clion.dfa.dev.mode in registry\n" +
                 "[OCRmlBuildCFGRequestHandler] Can't get current PsiFile\n", (panel.consoleView as ConsoleViewImpl).text)
  }

  @Test
  fun aDisposedPanelGetsNoMoreLogMessages(@TempDir dir: Path) {
    startApplication(emptyList())
    val panel = RMLLogPanel((ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir))
    Disposer.dispose(panel)
    // The message goes through the class-level log rather than the panel instance, and the
    // disposed panel must not append it.
    RMLLogPanel.log("after dispose\n", null)
    SwingUtilities.invokeAndWait {}

    assertEquals("", (panel.consoleView as ConsoleViewImpl).text)
  }
}
