/*
 * Checks that the indexer service follows the clangd.use.indexer advanced setting. With the
 * setting off, the startup activity starts only the main service. Turning the setting on and then
 * publishing a clangd-on change starts an indexer, and forcing clangd off with a clangd-off change
 * stops it again. The listener is driven straight through the project's message bus publisher, so
 * each step first changes the setting or the forced state and only then publishes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.idea.startApplication
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangLanguageServiceStartupActivity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClangdIndexerStartTest {
  @Test
  fun theIndexerSettingStartsTheIndexerServiceAndClangdOffStopsIt(@TempDir dir: Path) {
    startApplication(emptyList())
    // The clangd path is a JVM-wide system property set before the project opens, so the finally
    // block clears it again.
    System.setProperty(ClangdLanguageServiceProvider.CLANGD_PATH, "/usr/bin/clangd")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val provider = ClangLanguageServiceProvider.getProvider(project)!!
    val settingsTopic = project.messageBus.syncPublisher(ClangdSettingsListener.TOPIC)
    try {
      // the setting is off: the main service starts, the indexer does not
      ClangUtils.forceClangdOn(project)
      ClangLanguageServiceStartupActivity.runStartupActivity(project)
      assertNotNull(provider.service)
      assertNull(provider.ifStartedIndexer)

      // Changing the setting alone starts nothing; the indexer appears only after the change is
      // published on the topic.
      AdvancedSettings.setBoolean("clangd.use.indexer", true)
      settingsTopic.onClangdOnChanged(true)
      val indexer = provider.ifStartedIndexer
      assertTrue(indexer is ClangdIndexerService)
      assertEquals("indexer", indexer!!.descriptor)
      // The indexer's C++20 modules go to a cpp20 folder under the project's modules path, for
      // example <modules>/cpp20.
      assertEquals(ClangdLanguageServiceProvider.getModulesPath(project) + "/cpp20", (indexer as ClangdIndexerService).context.cpp20ModulesPath)

      ClangUtils.forceClangdOff(project)
      settingsTopic.onClangdOnChanged(false)
      assertNull(provider.ifStartedIndexer)
      // The indexer reference taken earlier must also report itself inactive, so it is stopped and
      // not just dropped from the provider.
      assertFalse(indexer.isActive)
    }
    finally {
      // The advanced setting belongs to the whole application, so it is reset and both services
      // are stopped whatever the assertions did.
      AdvancedSettings.setBoolean("clangd.use.indexer", false)
      System.clearProperty(ClangdLanguageServiceProvider.CLANGD_PATH)
      provider.stopIndexer()
      provider.stop()
    }
  }
}
