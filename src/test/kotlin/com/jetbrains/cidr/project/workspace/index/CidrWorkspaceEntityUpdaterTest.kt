/*
 * Checks that CidrWorkspaceEntityUpdater rewrites HeaderSearchPathRootEntity URLs when a directory
 * is renamed. It seeds one HeaderSearchPathsEntity holding two roots. It feeds a name-change event
 * to prepareChange and applies the result with afterVfsChange. Only the root under the renamed
 * directory moves, both roots stay under the same parent entity, and a property change that does
 * not alter the path yields null.
 */
package com.jetbrains.cidr.project.workspace.index

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CidrWorkspaceEntityUpdaterTest {
  @Test
  fun renamingADirectoryMovesTheSearchPathRootsBelowItOnly(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val model = WorkspaceModel.getInstance(project)
    val urls = model.virtualFileUrlManager
    val base = "file://$dir"
    // Seeds one module's search paths: "old/include" lies under the directory about to be renamed
    // and "other" does not.
    model.updateProjectModel("add search paths") { diff ->
      diff.addEntity(HeaderSearchPathsEntity(ModuleId("app"), OCImportedEntitySource) {
        roots = listOf(HeaderSearchPathRootEntity(urls.getOrCreateFromUrl("$base/old/include"), OCImportedEntitySource),
                       HeaderSearchPathRootEntity(urls.getOrCreateFromUrl("$base/other"), OCImportedEntitySource))
      })
    }
    // The renamed directory must exist on disk so the local file system can return a VirtualFile
    // for "new".
    Files.createDirectories(dir.resolve("new"))
    val renamed = LocalFileSystem.getInstance().findFileByPath("$dir/new")!!
    val updater = CidrWorkspaceEntityUpdater()

    // The event reports the name of "new" changing from "old" to "new"; prepareChange must return
    // a change for this, and afterVfsChange applies it to the model.
    updater.prepareChange(mutableListOf(VFilePropertyChangeEvent(null, renamed, VFilePropertyChangeEvent.PROP_NAME, "old", "new")))!!
      .afterVfsChange()

    val roots = model.currentSnapshot.entities(HeaderSearchPathRootEntity::class.java).toList()
    // "old/include" became "new/include"; "other" is unchanged because it is not under the renamed
    // directory.
    assertEquals(setOf("$base/new/include", "$base/other"), roots.map { it.url.url }.toSet())
    // Rewriting the URL keeps both roots attached to the app module's search paths entity.
    assertEquals(listOf(ModuleId("app"), ModuleId("app")), roots.map { it.headerSearchPaths.moduleId })
    // A property change that keeps the path gives nothing to rewrite.
    assertNull(updater.prepareChange(mutableListOf(VFilePropertyChangeEvent(null, renamed, "writable", false, true))))
  }
}
