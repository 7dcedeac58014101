package com.jetbrains.cidr.lang.modulemap

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapRootId
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ModuleMapRootIDServiceImplTest {
  @Test
  fun `an included root is keyed by its URL and whether it is searched recursively`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val parent = Disposer.newDisposable()
    try {
      val pointer = VirtualFilePointerManager.getInstance().create("file://$dir/include", parent, null)
      val service = ModuleMapRootIDService.getInstance()
      assertEquals(ModuleMapRootId("file://$dir/include:false"),
                   service.getRootID(IncludedHeadersRoot(project, pointer, HeadersSearchPath.Kind.USER)))
      assertEquals(ModuleMapRootId("file://$dir/include:true"),
                   service.getRootID(IncludedHeadersRoot(project, pointer, HeadersSearchPath.Kind.SYSTEM, true)))
    }
    finally {
      Disposer.dispose(parent)
      (ProjectManager.getInstance() as ProjectManagerImpl).closeProject(project)
    }
  }
}
