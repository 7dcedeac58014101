/*
 * Builds a language service that delegates to whatever getLanguageService returns for a null
 * provider. It overrides the active state, message bus, disposable and watchdog with fixed
 * figures, and registers it as the project's provider. The test then publishes a used-memory
 * event, calls showNotify, and checks that the panel's tooltip shows the usage with the watchdog
 * figures in megabytes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory

import com.intellij.idea.startApplication
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

class ClangMemoryUsagePanelTest {
  @Test
  fun tooltipShowsTheReportedUsageWithTheWatchDogFigures(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Bytes per megabyte; the tooltip prints each figure in M, so 900 * mb appears as 900M.
    val mb = 1024L * 1024
    val service = object : ClangLanguageService by ClangLanguageServiceProvider.getLanguageService(null as ClangLanguageServiceProvider?) {
      override fun isActive() = true
      override fun getMessageBus() = project.messageBus
      override fun getAssociatedDisposable() = project
      // Fixed figures: 900 MB maximum, 200 MB average, 400 MB peak and 300 MB current.
      override fun getMemoryUsageWatchDog() = object : ClangMemoryUsageWatchDog {
        override fun getMaxMemory() = 900 * mb
        override fun getUsedAverageMemory() = 200 * mb
        override fun getUsedMaxMemory() = 400 * mb
        override fun getCurrentMemory() = 300 * mb
      }
    }
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      override fun start() = CompletableFuture.completedFuture<ClangLanguageService>(service)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = service
      override fun getServiceFuture() = start()
    })
    val panel = ClangMemoryUsagePanel(project)

    // The published value and getCurrentMemory are both 300 MB, so either source gives 300M.
    project.messageBus.syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC).onUsedMemoryChanged(300 * mb)
    panel.showNotify()
    // Worked example: used 300, max 900, average 200 and peak 400 give "300M used of 900M (average
    // 200M, peak 400M)".
    assertTrue(panel.toolTipText.contains("300M used of 900M (average 200M, peak 400M)"), panel.toolTipText)
  }
}
