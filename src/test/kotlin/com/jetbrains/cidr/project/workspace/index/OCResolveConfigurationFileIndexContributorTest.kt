/*
 * Builds a workspace model with one module whose content root is "proj", plus a resolve
 * configuration with two sources and two directory roots. It runs
 * OCResolveConfigurationFileIndexContributor.registerFileSets on that configuration and records
 * every registration as a string. The expected list fixes both which roots are registered and in
 * what order, so any change in the contributor's traversal shows up here.
 */
package com.jetbrains.cidr.project.workspace.index

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue
import com.jetbrains.cidr.lang.workspace.model.createOCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.createOCWorkspaceClientEntity
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class OCResolveConfigurationFileIndexContributorTest {
  @Test
  fun rootsOutsideTheContentRootAreRegisteredAndExternalSourceDirsExcludedFromExternalSets(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val model = WorkspaceModel.getInstance(project)
    val urls = model.virtualFileUrlManager
    val base = "file://$dir"
    // Builds a VirtualFileUrl under the temp dir from a relative path, so registered URLs can be
    // compared after stripping base.
    fun url(path: String) = urls.getOrCreateFromUrl("$base/$path")
    // The settings reference names the client id "client", the same id given to the client entity
    // below.
    val settings = OCSettingsRefValue(OCCompilerSettingsId("client", "s"), null, null)
    model.updateProjectModel("add module and configuration") { diff ->
      diff.addEntity(ModuleEntity("app", emptyList(), OCImportedEntitySource) {
        // Only "proj" is content, so "ext" and "sys" lie outside it.
        contentRoots = listOf(ContentRootEntity(url("proj"), emptyList(), OCImportedEntitySource))
      })
      // The third list holds the source files, one inside the content root and one outside it; the
      // sixth holds two directories, one inside the content root and one outside it.
      val configuration = createOCResolveConfigurationStorageEntity(
        "debug", "Debug", CidrFileSeparators.UNIX, settings, emptyList(), emptyList(),
        listOf(url("proj/main.c"), url("ext/lib.c")), emptyList(), emptyList(),
        listOf(url("proj/include"), url("sys")), emptyList(), OCImportedEntitySource)
      // The client entity ties the configuration to the app module, which lets the contributor
      // find the module's content root.
      diff.addEntity(createOCWorkspaceClientEntity("client", 1, true, OCImportedEntitySource) {
        moduleId = ModuleId("app")
        configurations = listOf(configuration)
      })
    }
    val storage = model.currentSnapshot
    val registered = ArrayList<String>()
    val registrar = object : WorkspaceFileSetRegistrar {
      override fun registerFileSet(root: VirtualFileUrl, kind: WorkspaceFileKind, entity: WorkspaceEntity, customData: WorkspaceFileSetData?) {
        // Records root path, file kind and the custom data's class name, or null when there is
        // none.
        registered += "${root.url.removePrefix(base)} $kind ${customData?.javaClass?.simpleName}"
      }

      override fun registerExcludedRoot(excludedRoot: VirtualFileUrl, excludedFrom: WorkspaceFileKind, entity: WorkspaceEntity) {
        registered += "${excludedRoot.url.removePrefix(base)} excluded from $excludedFrom"
      }
    }

    // Registers the file sets of the single configuration entity in the snapshot.
    OCResolveConfigurationFileIndexContributor()
      .registerFileSets(storage.entities(OCResolveConfigurationStorageEntity::class.java).single(), registrar, storage)

    // "proj/include" lies inside the content root and is not registered, while "sys" is registered
    // as external and non-indexable. Both sources are CONTENT with OCResolveSourceData. "ext", the
    // parent of the source outside the content root, is registered non-indexable and excluded from
    // EXTERNAL.
    assertEquals(listOf("/sys EXTERNAL_NON_INDEXABLE null",
                        "/proj/main.c CONTENT OCResolveSourceData",
                        "/ext/lib.c CONTENT OCResolveSourceData",
                        "/ext CONTENT_NON_INDEXABLE OCResolveExternalSourceDirData",
                        "/ext excluded from EXTERNAL"), registered)
  }
}
