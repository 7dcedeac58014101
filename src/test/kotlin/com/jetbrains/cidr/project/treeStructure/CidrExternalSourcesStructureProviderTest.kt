/*
 * Opens a project from a temporary folder and swaps `PsiManager` for one that returns proxy PSI
 * items. It links a minimal `CidrWorkspace` so that a module exists, and loads the tree-structure
 * provider from its plugin descriptor entry. It then calls `modify` on a project node, first
 * before and then after a resolve configuration is added to the workspace model. Last it calls
 * `modify` on the module node. The `finally` block unloads the workspace and closes the project,
 * even when an assertion fails.
 */
package com.jetbrains.cidr.project.treeStructure

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.impl.nodes.ProjectViewModuleNode
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId
import com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue
import com.jetbrains.cidr.lang.workspace.model.createOCResolveConfigurationStorageEntity
import com.jetbrains.cidr.lang.workspace.model.createOCWorkspaceClientEntity
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

/**
 * The registered project-view provider gathers the directories outside the project that the resolve configurations name
 * (through the three registered node providers) under one node, and a module node shows its content root's children.
 */
class CidrExternalSourcesStructureProviderTest {
  /**
   * The roots info is built from the given content root, or from the project path when that is
   * null, with both other lists empty.
   */
  private class Workspace(project: Project) : CidrWorkspace(project) {
    fun link(dir: Path) = linkWithProject(dir)

    override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo =
      createRootsInfo(emptyList(), listOfNotNull(contentRoot ?: projectPath.toFile()), emptyList())
  }

  /**
   * Returns a dynamic proxy of type T. It answers name, virtual file and project from the
   * arguments, and uses identity for equals and hashCode. Every other call returns null, so
   * directory nodes can be built without parsing any files.
   */
  private inline fun <reified T : PsiFileSystemItem> item(project: Project, file: VirtualFile): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
      when (m.name) {
        "getName" -> file.name
        "getVirtualFile" -> file
        "getProject" -> project
        "equals" -> proxy === args[0]
        "hashCode" -> System.identityHashCode(proxy)
        else -> null
      }
    } as T

  @Test
  fun `external search paths and source folders are grouped, and a module shows its content root's children`(@TempDir dir: Path) {
    startApplication(emptyList())
    val projectDir = dir.resolve("proj")
    // proj is the project folder. ext and sdk sit beside it, outside the project.
    for (path in listOf("proj/include", "proj/src", "ext/include", "ext/user", "ext/src", "sdk/modules")) Files.createDirectories(dir.resolve(path))
    for (path in listOf("proj/src/main.c", "ext/src/lib.c", "proj/CMakeLists.txt")) Files.writeString(dir.resolve(path), "\n")
    val projects = ProjectManager.getInstance() as ProjectManagerImpl
    val project = projects.openProject(projectDir)
    (project as ComponentManagerImpl).registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      override fun findFile(file: VirtualFile): PsiFile = item(project, file)
      override fun findDirectory(file: VirtualFile): PsiDirectory = item(project, file)
    })
    val workspace = Workspace(project)
    workspace.link(projectDir)
    // The workspace is loaded and its content roots are updated synchronously, so
    // `workspace.module` is set before the module node is built.
    workspace.load(true)
    @Suppress("DEPRECATION")
    workspace.updateContentRootsBlocking()
    // `single` fails unless exactly one loaded plugin entry registers this provider under the
    // tree-structure extension point.
    val entry = PluginDescriptorLoader.loaded().extensions().single {
      it.extensionPoint() == "com.intellij.treeStructureProvider" && it.className() == CidrExternalSourcesStructureProvider::class.java.name
    }
    // Instantiated the way the platform does it, with the application and this project.
    val provider = PluginDescriptorLoader.instantiate(entry.className()!!, ApplicationManager.getApplication(), project) as TreeStructureProvider
    val fs = LocalFileSystem.getInstance()
    fun vFile(path: String) = fs.findFileByNioFile(dir.resolve(path))!!
    val projectNode = ProjectViewProjectNode(project, null)
    val moduleNode = ProjectViewModuleNode(project, workspace.module!!, null).apply { parent = projectNode }
    val children = listOf<AbstractTreeNode<*>>(moduleNode)

    try {
      // Before any configuration names outside directories, `modify` returns the very list it was
      // given.
      assertSame(children, provider.modify(projectNode, children, null))

      val model = WorkspaceModel.getInstance(project)
      fun url(path: String) = model.virtualFileUrlManager.getOrCreateFromUrl(vFile(path).url)
      model.updateProjectModel("add configuration") { diff ->
        val configuration = createOCResolveConfigurationStorageEntity(
          "debug", "Debug", CidrFileSeparators.UNIX, OCSettingsRefValue(OCCompilerSettingsId("client", "s"), null, null),
          emptyList(), emptyList(), listOf(url("proj/src/main.c"), url("ext/src/lib.c")), emptyList(),
          listOf(url("ext/user"), url("proj/src")), listOf(url("proj/include"), url("ext/include"), url("ext/src/lib.c")),
          listOf(url("sdk/modules")), OCImportedEntitySource)
        diff.addEntity(createOCWorkspaceClientEntity("client", 1, true, OCImportedEntitySource) {
          configurations = listOf(configuration)
        })
      }
      // The result of the earlier call is not reused; the provider is asked again after the model
      // update.
      val grouped = provider.modify(projectNode, children, null).toList()
      // The module node stays first, and the grouping node comes after it.
      assertSame(moduleNode, grouped.first())
      val group = grouped.drop(1).single() as CidrExternalSourcesGroupingNode
      // Paths under proj are dropped, and the file ext/src/lib.c counts as its directory ext/src,
      // which is listed once. That leaves four directories out of the ten paths named.
      assertEquals(setOf("ext/include", "sdk/modules", "ext/user", "ext/src"), group.value.map { it.path.removePrefix("$dir/") }.toSet())
      // The group has one directory node for each directory it holds.
      assertEquals(group.value.toSet(), group.children.map { (it as PsiDirectoryNode).virtualFile }.toSet())

      // The module node is given nodes for proj and ext, but only the children of its content root
      // proj come back. They are sorted because their order is not checked.
      val shown = provider.modify(moduleNode, listOf(PsiDirectoryNode(project, item(project, vFile("proj")), null),
                                                     PsiDirectoryNode(project, item(project, vFile("ext")), null)), null)
      assertEquals(listOf("CMakeLists.txt", "include", "src"), shown.map { (it.value as PsiFileSystemItem).name }.sorted())
    }
    finally {
      workspace.unload(true)
      projects.closeProject(project)
    }
  }
}
