/*
 * Calls addOCExcludeRoots twice for one entity source, with overlapping URL lists. It checks that
 * each URL ends up in exactly one OCSourceExcludeEntity. It also checks that all these entities
 * hang off a single OCUserMarkedRootsEntity.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.platform.backend.workspace.WorkspaceModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class OCExcludeRootsTest {
  @Test
  fun onlyNewRootsOfTheSourceAreExcludedUnderOneUserMarkedRootsEntity(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val model = WorkspaceModel.getInstance(project)
    val build = model.virtualFileUrlManager.getOrCreateFromUrl("file://$dir/build")
    val out = model.virtualFileUrlManager.getOrCreateFromUrl("file://$dir/out")

    runBlocking {
      // The duplicate build URL in one call must yield one exclude entity.
      addOCExcludeRoots(project, listOf(build, build), OCImportedEntitySource)
      // The second call adds only out, because build is already excluded for this source.
      addOCExcludeRoots(project, listOf(build, out), OCImportedEntitySource)
    }

    val excludes = model.currentSnapshot.entities(OCSourceExcludeEntity::class.java).toList()
    // Order follows first addition: build, then out.
    assertEquals(listOf(build, out), excludes.map { it.excludeUrl })
    val userMarkedRoots = model.currentSnapshot.entities(OCUserMarkedRootsEntity::class.java).single()
    // Both exclude entities point to the one user-marked-roots entity, so no second parent is
    // created by the second call.
    assertEquals(listOf(userMarkedRoots, userMarkedRoots), excludes.map { it.userMarkedRootsEntity })
  }
}
