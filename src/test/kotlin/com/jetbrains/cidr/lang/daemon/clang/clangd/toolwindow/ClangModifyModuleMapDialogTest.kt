/*
 * Checks that the dialog for editing the C++20 module map shows the text most recently sent to
 * clangd for the map file, and an empty text before any was sent. The project's language service
 * provider is registered anew, returning a service whose context is built from a files registry, a
 * remote workspace and a fixed map path.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.idea.startApplication
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

class ClangModifyModuleMapDialogTest {
  @Test
  fun opensWithTheModuleMapTextLastSentToClangd(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val mapPath = dir.resolve("module.modulemap").toString()
    val registry = ClangFilesRegistry()
    val workspace = ClangRemoteWorkspace { registry }
    // Only the map path, the remote workspace and the files registry are answered; any other
    // context method returns null.
    val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangDaemonContext::class.java)) { _, m, _ ->
      when (m.name) {
        "getCpp20ModuleMapPath" -> mapPath
        "getRemoteWorkspace" -> workspace
        "getFilesRegistry" -> registry
        else -> null
      }
    } as ClangDaemonContext
    // Delegates everything to the service given for a null provider, except getContext.
    val service = object : ClangLanguageService by ClangLanguageServiceProvider.getLanguageService(null as ClangLanguageServiceProvider?) {
      override fun getContext() = context
    }
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      override fun start() = CompletableFuture.completedFuture<ClangLanguageService>(service)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = service
      override fun getServiceFuture() = start()
    })

    assertEquals("", ClangModifyModuleMapDialog(project).params.text)

    // The url the registry is keyed by: the file scheme followed by the absolute path.
    val url = "file://$mapPath"
    // The map url gets a Change version in the registry before its content is reported.
    registry.modify { it.nextVersion(url, null, ClangFile.Operation.Change) }
    ClangRequestsHelper.onContentChanged(context, url, "module A { header \"a.h\" }")
    assertEquals("module A { header \"a.h\" }", ClangModifyModuleMapDialog(project).params.text)
  }
}
