/*
 * Sets up an opened project with module "app", whose content root is proj, and a resolve
 * configuration tied to it through a client entity. The configuration's source list names main.c
 * and the gen directory. The decorator is found among the registered extensions and applied to a
 * presentation built for each file. The icon read back shows whether a source-root layer was
 * added.
 */
package com.jetbrains.cidr.project.treeStructure

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.ui.LayeredIcon
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId
import com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue
import com.jetbrains.cidr.lang.workspace.model.createOCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.createOCWorkspaceClientEntity
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The registered decorator marks the files that a resolve configuration names as sources with the source-root layer. */
class OCResolveSourceFileNodeDecoratorTest {
  /**
   * Wraps one file as a project-view node whose virtual file is the node's value; it has no
   * children.
   */
  private class FileNode(project: Project, file: VirtualFile) : ProjectViewNode<VirtualFile>(project, file, null) {
    override fun getVirtualFile(): VirtualFile = value
    override fun getChildren(): Collection<AbstractTreeNode<*>> = emptyList()
  }

  @Test
  fun `source files of a configuration get the source-root layer, other files and directories keep their icon`(@TempDir dir: Path) {
    startApplication(emptyList())
    val projectDir = Files.createDirectories(dir.resolve("proj"))
    val fs = LocalFileSystem.getInstance()
    val main = fs.findFileByNioFile(Files.writeString(projectDir.resolve("main.c"), "int main() {}\n"))!!
    val other = fs.findFileByNioFile(Files.writeString(projectDir.resolve("other.c"), "\n"))!!
    // gen is a directory, yet it is named in the configuration's source list below.
    val generated = fs.findFileByNioFile(Files.createDirectories(projectDir.resolve("gen")))!!
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir)
    val model = WorkspaceModel.getInstance(project)
    fun url(file: VirtualFile) = model.virtualFileUrlManager.getOrCreateFromUrl(file.url)
    model.updateProjectModel("add module and configuration") { diff ->
      diff.addEntity(ModuleEntity("app", emptyList(), OCImportedEntitySource) {
        // The module's content root is main.c's parent, the proj folder.
        contentRoots = listOf(ContentRootEntity(url(main.parent), emptyList(), OCImportedEntitySource))
      })
      // main.c and gen are in the source list; other.c is named nowhere.
      val configuration = createOCResolveConfigurationStorageEntity(
        "debug", "Debug", CidrFileSeparators.UNIX, OCSettingsRefValue(OCCompilerSettingsId("client", "s"), null, null),
        emptyList(), emptyList(), listOf(url(main), url(generated)), emptyList(), emptyList(), emptyList(), emptyList(), OCImportedEntitySource)
      diff.addEntity(createOCWorkspaceClientEntity("client", 1, true, OCImportedEntitySource) {
        // Ties the client, and so the configuration, to module "app".
        moduleId = ModuleId("app")
        configurations = listOf(configuration)
      })
    }
    // `findExtensionOrFail` throws if this decorator is not registered under the decorator
    // extension point.
    val decorator = ExtensionPointName.create<ProjectViewNodeDecorator>("com.intellij.projectViewNodeDecorator")
      .findExtensionOrFail(OCResolveSourceFileNodeDecorator::class.java)
    // The presentation starts with the given icon, the decorator may replace it, and the non-open
    // icon is read back.
    fun decorated(file: VirtualFile, icon: javax.swing.Icon?) =
      PresentationData().apply { setIcon(icon); decorator.decorate(FileNode(project, file), this) }.getIcon(false)

    // For a named source file, the icon becomes a `LayeredIcon`.
    val layers = (decorated(main, AllIcons.FileTypes.Text) as LayeredIcon).allLayers
    // The base icon stays the bottom layer, with the source-root layer above it.
    assertEquals(listOf(AllIcons.FileTypes.Text, AllIcons.Modules.SourceRootFileLayer), layers.toList())
    // A file not named as a source keeps the very same icon instance.
    assertSame(AllIcons.FileTypes.Text, decorated(other, AllIcons.FileTypes.Text))
    assertSame(AllIcons.Nodes.PpLibFolder, decorated(generated, AllIcons.Nodes.PpLibFolder), "a directory named as a source keeps its icon")
    assertNull(decorated(main, null), "without a base icon nothing is layered")
  }
}
