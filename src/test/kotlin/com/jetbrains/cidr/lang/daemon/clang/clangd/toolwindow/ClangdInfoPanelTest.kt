/*
 * Tests the clangd info panel and the telemetry behind it. Resolve counts appear in the panel's
 * stats text once a language service with telemetry is registered. Per-file memory usage published
 * on the server topic fills the panel's table. Preamble telemetry events are counted per target
 * file and announced on the telemetry topic.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.google.gson.JsonObject
import com.intellij.idea.startApplication
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiReference
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.BuildPreambleError
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetryListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

class ClangdInfoPanelTest {
  @Test
  fun panelShowsTheStartedServiceTelemetryAndTheMemoryPerFile(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // With no service started, every resolve figure reads N/A.
    assertEquals("Resolve [resolved: N/A, failed: N/A, avoided: N/A]", ClangdInfoPanel(project).makeResolveStatsText(project))

    val telemetry = ClangTelemetry(project, ClangUrlConverter())
    // Delegates to the service for a null provider, but answers getTelemetry with this telemetry.
    val service = object : ClangLanguageService by ClangLanguageServiceProvider.getLanguageService(null as ClangLanguageServiceProvider?) {
      override fun getTelemetry() = telemetry
    }
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      override fun start() = CompletableFuture.completedFuture<ClangLanguageService>(service)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = service
      override fun getServiceFuture() = start()
    })
    // This panel and the stats calls below see the registered provider.
    val panel = ClangdInfoPanel(project)

    // A reference whose every method returns null, passed to each resolve event.
    val ref = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiReference::class.java)) { _, _, _ -> null } as PsiReference
    telemetry.clientsTelemetry.apply { onResolveViaClangd(ref); onResolveViaClangd(ref); onResolveViaClangdFailed(ref) }
    // Two resolves and one failure give 2 and 1, and avoided stays 0.
    assertEquals("Resolve [resolved: 2, failed: 1, avoided: 0]", panel.makeResolveStatsText(project))

    project.messageBus.syncPublisher(ClangServerListener.TOPIC).onMemoryUsageInfoReceived(
      ClangMemoryUsageInfo(4096, 0, 0, listOf(ClangMemoryUsageInfo.PerFile("/src/a.cpp", 3072), ClangMemoryUsageInfo.PerFile("/src/b.h", 1000))))
    // Walks the component tree level by level until a level has no containers, then takes the only
    // table.
    val model = generateSequence(listOf(panel as Container)) { level -> level.flatMap { it.components.filterIsInstance<Container>() }.ifEmpty { null } }
      .flatten().filterIsInstance<JBTable>().single().model
    // Rows come out as path and size pairs, in the order they were sent.
    assertEquals(listOf("/src/a.cpp", 3, "/src/b.h", 0), (0 until model.rowCount).flatMap { listOf(model.getValueAt(it, 0), model.getValueAt(it, 1)) })
  }

  @Test
  fun preambleEventsAreCountedPerTargetFileAndAnnounced(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val telemetry = ClangTelemetry(project, ClangUrlConverter())
    var announced = 0
    // Counts every preamble announcement.
    project.messageBus.connect().subscribe(ClangTelemetryListener.TOPIC, object : ClangTelemetryListener {
      override fun onPreambleTelemetry(telemetry: ClangTelemetry) {
        announced++
      }
    })

    // Six events for one file: two parses, a cancel, a reuse and two failures with different
    // errors.
    val events = listOf("PreambleParsed" to null, "PreambleParsed" to null, "PreambleCancelled" to null, "PreambleReused" to null,
                        "PreambleFailed" to "DidntHitTargetFile", "PreambleFailed" to "Other")
    for ((name, error) in events) {
      // handle reports each of these events as handled.
      assertTrue(telemetry.handle(JsonObject().apply {
        addProperty("eventName", name)
        // The target is given as a file url, but the counts below are looked up by plain path, so
        // telemetry converts the url.
        addProperty("targetFile", "file:///src/a.cpp")
        error?.let { addProperty("error", it) }
      }))
    }

    val file = "/src/a.cpp"
    with(telemetry.preambleTelemetry) {
      // Expected: 2 parses, 1 cancel, 1 reuse, 2 failures in all, 1 failure of the
      // DidntHitTargetFile kind, and no parses for another file.
      assertEquals(listOf(2, 1, 1, 2, 1, 0), listOf(getPreambleParses(file), getPreambleCancels(file), getPreambleReuses(file),
                                                  getPreambleFailures(file), getPreambleFailures(file, BuildPreambleError.DidntHitTargetFile),
                                                  getPreambleParses("/src/b.cpp")))
    }
    // There is one announcement for each handled event.
    assertEquals(events.size, announced)
  }
}
