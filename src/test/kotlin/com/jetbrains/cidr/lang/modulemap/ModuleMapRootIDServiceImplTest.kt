package com.jetbrains.cidr.lang.modulemap

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapRootId
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ModuleMapRootIDServiceImplTest {
  @Test
  fun `included roots are named by URL and recursiveness`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The pointer is created from a URL string, and its disposable does nothing, so it lives for
    // the rest of the run.
    val pointer = VirtualFilePointerManager.getInstance().create("file:///usr/include", Disposable {}, null)
    val service = ModuleMapRootIDService.getInstance()

    // Both roots share the project, the pointer and the SYSTEM kind; only the last argument,
    // recursiveness, differs.
    val flat = service.getRootID(IncludedHeadersRoot(project, pointer, HeadersSearchPath.Kind.SYSTEM, false))
    val recursive = service.getRootID(IncludedHeadersRoot(project, pointer, HeadersSearchPath.Kind.SYSTEM, true))
    assertEquals(ModuleMapRootId("file:///usr/include:false"), flat)
    assertNotEquals(flat, recursive)
  }
}
