/*
 * Starts clangd and its indexer from a script, opens the clangd tool window through its action,
 * and drives the Indexing tab: the pause button, the skip-bodies check box and the index viewer
 * queries. Outcomes are checked in the console, the button label, the indexer, the settings and
 * the request log that the script writes. awaitText and awaitButtonText wait for results that
 * arrive asynchronously, and components finds widgets by type in a component tree.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBTextArea
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.IndexerTestServer
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangLanguageServiceStartupActivity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.beans.PropertyChangeListener
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JTextField

/**
 * The Indexing tab of the registered clangd tool window drives the started indexer's clangd (pause
 * and resume, new settings) and queries the index of the started clangd service. The server is
 * IndexerTestServer (see there why).
 */
class ClangdIndexerPanelCommandsTest {
  @Test
  fun pauseResumeAndSettingsReachTheIndexersClangdAndThePanelShowsTheirOutcome(@TempDir dir: Path) {
    startApplication(emptyList())
    val log = dir.resolve("requests.log")
    // clangd is started from the script built by IndexerTestServer, whose received requests are
    // read back from the log file at the end.
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, IndexerTestServer.script(dir, log).toString())
    // Turns the indexer on; the finally block turns it off again.
    AdvancedSettings.setBoolean("clangd.use.indexer", true)
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createDirectories(dir.resolve("p")))
    val provider = ClangLanguageServiceProvider.getProvider(project)!!
    try {
      ClangUtils.forceClangdOn(project)
      // no file is opened here, so the main service's server is started at once for the index queries
      project.putUserData(ClangDaemonContext.START_SERVER_IMMEDIATELY, true)
      ClangLanguageServiceStartupActivity.runStartupActivity(project)
      // The indexer exists once the startup activity has run.
      val indexer = provider.ifStartedIndexer as ClangdIndexerService
      val context = SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PROJECT.name to project), null)
      // The action gets only the project in its data context, and afterwards the tool window can
      // be looked up by its id.
      ActionManager.getInstance().getAction("ShowClangdToolWindow")!!.actionPerformed(AnActionEvent.createFromDataContext("test", null, context))
      val window = ToolWindowManager.getInstance(project).getToolWindow(CLANGD_TOOLWINDOW_ID)!!
      val panel = window.contentManager.contents.single { it.displayName == "Indexing" }.component as ClangdIndexerPanel
      // Command outcomes are printed to this console.
      val console = panel.indexAppState.appConsoleView as ConsoleViewImpl
      val pause = panel.indexAppState.pauseButton!!

      // doClick with zero delay presses the button without holding it down.
      pause.doClick(0)
      awaitText(console, "pause: success")
      assertTrue(indexer.isPaused)
      awaitButtonText(pause, "Resume")
      pause.doClick(0)
      awaitText(console, "resume: success")
      assertEquals(false, indexer.isPaused)
      awaitButtonText(pause, "Pause")

      // Found by its label among all check boxes of the panel.
      val skipBodies = components(panel.indexAppState.appPanel!!, JCheckBox::class.java).single { it.text == "Skip function bodies" }
      val before = ClangdSettings.getInstance(project).indexerSkipBodies
      // The click flips indexerSkipBodies and sends the new mode to the indexer's clangd.
      skipBodies.doClick(0)
      awaitText(console, "Settings updated")
      assertEquals(!before, ClangdSettings.getInstance(project).indexerSkipBodies)

      // the Index Viewer asks the started clangd for the typed query's symbols and references
      val viewer = panel.indexViewerState.indexViewer!!
      // The query goes into the viewer's only text field, and results appear in its only text
      // area.
      components(viewer, JTextField::class.java).single().text = "main"
      val found = components(viewer, JBTextArea::class.java).single()
      components(viewer, JButton::class.java).single { it.text == "QueryS" }.doClick(0)
      assertEquals("1. main (1)\n2. main (2)\n", found.text)
      components(viewer, JButton::class.java).single { it.text == "QueryR" }.doClick(0)
      // Both queries list the same two hits, in this numbered form.
      assertEquals("1. main (1)\n2. main (2)\n", found.text)

      val requests = Files.readAllLines(log)
      // Exactly one pause command and one resume command reached the server, in that order, each
      // with an empty argument.
      assertEquals(listOf("""clionIndexerCommand {"command":"pause","argument":""}""", """clionIndexerCommand {"command":"resume","argument":""}"""),
                   requests.filter { it.startsWith("clionIndexerCommand") })
      val mode = requests.single { it.startsWith("clionIndexerMode") }
      // The single mode request carries the flipped skipBodies value.
      assertTrue(mode.contains("\"skipBodies\":${!before}"), mode)
      // Both index queries asked for the typed text with onlyCLionIndex set.
      assertEquals(listOf("""clionSymbols {"query":"main","onlyCLionIndex":true}""", """clionReferences {"query":"main","onlyCLionIndex":true}"""),
                   requests.filter { it.startsWith("clionSymbols") || it.startsWith("clionReferences") })
    }
    finally {
      // Restores the setting and the clangd path, so other tests start without the indexer.
      AdvancedSettings.setBoolean("clangd.use.indexer", false)
      System.clearProperty(ClangdLanguageServiceProvider.CLANGD_PATH)
      // the servers have ended (and written their last lines) before the folder goes
      provider.stopIndexer().exitCode.get(30, TimeUnit.SECONDS)
      // Stops the main service as well, waiting up to 30 seconds.
      provider.stop().get(30, TimeUnit.SECONDS)
    }
  }

  /**
   * Polls the console every 50 ms for up to a minute; if the text never appears, the final assert
   * prints the whole console text.
   */
  private fun awaitText(console: ConsoleViewImpl, text: String) {
    val end = System.currentTimeMillis() + 60_000
    while (text !in console.text && System.currentTimeMillis() < end) Thread.sleep(50)
    assertTrue(text in console.text, console.text)
  }

  /** The button's label flips on the dispatch thread once the command's future completes, after its console line. */
  private fun awaitButtonText(button: AbstractButton, text: String) {
    val shown = CountDownLatch(1)
    val listener = PropertyChangeListener { if (button.text == text) shown.countDown() }
    button.addPropertyChangeListener(AbstractButton.TEXT_CHANGED_PROPERTY, listener)
    // This check comes after the listener is added, so a label that changed just before still
    // releases the latch.
    if (button.text == text) shown.countDown()
    // The await result is not checked; after a timeout, the assert below fails on the label.
    shown.await(60, TimeUnit.SECONDS)
    // Removes the listener so that it does not stay on the button for later calls.
    button.removePropertyChangeListener(AbstractButton.TEXT_CHANGED_PROPERTY, listener)
    assertEquals(text, button.text)
  }

  /**
   * Collects components of the given type anywhere below the container, without looking inside a
   * component that already matches.
   */
  private fun <T> components(container: Container, type: Class<T>): List<T> =
    container.components.flatMap { if (type.isInstance(it)) listOf(type.cast(it)) else if (it is Container) components(it, type) else emptyList() }
}
