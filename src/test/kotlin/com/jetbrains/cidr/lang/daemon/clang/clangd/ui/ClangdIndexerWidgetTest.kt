/*
 * Follows the clangd indexer status bar widget through an indexer's life. The widget is created
 * before any indexer exists and reports it as off. The test then forces clangd on, runs the
 * startup activity, enables the indexer's advanced setting and publishes clangd-on; after that the
 * provider has a started indexer. Events published on that indexer's own message bus drive the
 * widget's task, icon, percentage and tooltip. Forcing clangd off makes the widget report off
 * again. The finally block cancels the widget's scope, undoes the property and setting, and stops
 * the indexer and the service.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.ui

import com.intellij.idea.startApplication
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangLanguageServiceStartupActivity
import icons.CidrLangIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClangdIndexerWidgetTest {
  @Test
  fun theRegisteredWidgetFollowsTheStartedIndexerAndItsProgress(@TempDir dir: Path) {
    startApplication(emptyList())
    // Gives the provider a clangd path through a system property; it is cleared again in finally.
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, "/usr/bin/clangd")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val provider = ClangLanguageServiceProvider.getProvider(project)!!
    // The SupervisorJob keeps one failing child coroutine from cancelling the others. The Default
    // dispatcher runs the widget's coroutines off the test thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val widget = ClangdIndexerWidgetFactory().createWidget(project, scope) as ClangdIndexerWidget
      // No indexer has been started yet at this point.
      assertEquals("Indexer is off", widget.createToolTipText())

      // the indexer starts after the widget: the widget hears of it and follows its server events
      ClangUtils.forceClangdOn(project)
      ClangLanguageServiceStartupActivity.runStartupActivity(project)
      AdvancedSettings.setBoolean("clangd.use.indexer", true)
      project.messageBus.syncPublisher(ClangdSettingsListener.TOPIC).onClangdOnChanged(true)
      // The cast holds only if the steps above left the provider with a started
      // ClangdIndexerService.
      val indexer = provider.ifStartedIndexer as ClangdIndexerService
      val events = indexer.messageBus.syncPublisher(ClangServerListener.TOPIC)
      // the widget subscribes to the indexer's events on its own coroutine: sent again until it heard both
      val deadline = System.currentTimeMillis() + 30_000
      // Both conditions must hold: the task is preprocessing and progress 42 has arrived as a
      // percentage of 42.0.
      while ((widget.state().task != ClangdIndexingTaskId.preprocessing || widget.state().percentage != 42.0) && System.currentTimeMillis() < deadline) {
        events.onIndexingStarted(ClangdIndexingTaskId.preprocessing)
        events.onIndexingProgress(42, "main.cpp")
        Thread.sleep(50)
      }
      assertEquals(ClangdIndexingTaskId.preprocessing, widget.state().task)
      assertEquals(CidrLangIcons.ClangdIndexerInProgress, widget.state().icon)
      // The tooltip ends with the task label and its percentage, "Preprocessing: 42%".
      assertTrue(widget.createToolTipText().endsWith("Preprocessing: 42%"), widget.createToolTipText())

      // a finished run leaves the indexer ready; its memory is shown in megabytes
      events.onIndexingFinished(emptyList(), dir.toString())
      assertEquals(null, widget.state().task)
      assertEquals(CidrLangIcons.ClangdIndexerReady, widget.state().icon)
      val tooltip = widget.createToolTipText()
      // The tooltip starts with a memory line and ends with the ready status.
      assertTrue(tooltip.startsWith("Memory: ") && tooltip.endsWith("Indexer is ready"), tooltip)

      // paused overrides the state's icon on the status bar
      var updated: String? = null
      // The stub status bar only records the id it is asked to update.
      widget.update(object : StatusBar {
        override fun updateWidget(id: String) { updated = id }
      }, widget.state().nextPaused(true))
      assertEquals(CidrLangIcons.ClangdIndexerOff, widget.icon)
      assertEquals("Clangd Indexer", widget.text)
      // The widget asks the status bar to redraw it under the factory's ID.
      assertEquals(ClangdIndexerWidgetFactory.ID, updated)

      // the indexer stopped: the widget lets it go
      ClangUtils.forceClangdOff(project)
      project.messageBus.syncPublisher(ClangdSettingsListener.TOPIC).onClangdOnChanged(false)
      // Once clangd is off, the tooltip is back to its initial text.
      assertEquals("Indexer is off", widget.createToolTipText())
    }
    finally {
      // The widget's coroutines are cancelled first, then the settings are restored and the
      // indexer and service are stopped.
      scope.cancel()
      AdvancedSettings.setBoolean("clangd.use.indexer", false)
      System.clearProperty(ClangdLanguageServiceProvider.CLANGD_PATH)
      provider.stopIndexer()
      provider.stop()
    }
  }
}
