/*
 * Checks OCHeaderMapManager: after initialize and load of a header map root, includes resolve
 * through the map on disk. After the map file is deleted and the watcher is told, the cached map
 * reads as empty. To drive that second step, the test reaches into the manager's internal cache
 * and watcher.
 */
package com.jetbrains.cidr.lang.hmap

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.search.PsiElementProcessor
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCHeaderMapManagerTest {
  @Test
  fun includesResolveThroughTheLoadedHeaderMaps(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val hmap = dir.resolve("App.hmap")
    // The map file holds one entry, from App/Model.h to /src/App/Model.h.
    OCHeaderMaps.writeToPath(OCMutableHeaderMap.create(1).apply { put("App/Model.h", "/src/App/Model.h") }, hmap)
    // A root stub that reports the map file and no children.
    val root = object : HeaderMapRoot(project) {
      override fun getUrl() = "file://$hmap"
      override fun getVirtualFile() = LocalFileSystem.getInstance().findFileByNioFile(hmap)
      override fun getName() = "App.hmap"
      override fun processChildren(processor: PsiElementProcessor<PsiFileSystemItem>) = true
    }

    val manager = OCHeaderMapManager.getInstance(project)
    // initialize is called before load here.
    manager.initialize()
    manager.load(setOf(root))
    assertEquals("/src/App/Model.h", manager.resolveInclude(root, "App/Model.h"))
    // A key that is missing from the map resolves to null.
    assertNull(manager.resolveInclude(root, "App/View.h"))

    // A deleted map reads as empty, so its includes no longer resolve.
    val (file, pointer) = manager.getInternalCache()!!.entries.single().let { it.key to it.value.second }
    Files.delete(hmap)
    // The cache holds exactly one entry, whose key is the map file and whose value carries this
    // pointer; the watcher only learns of the deletion when told that the pointer's validity
    // changed.
    manager.getInternalWatcher()!!.validityChanged(arrayOf(pointer))
    assertNull(manager.getInternalCache()!![file]!!.first.get("App/Model.h"))
  }
}
