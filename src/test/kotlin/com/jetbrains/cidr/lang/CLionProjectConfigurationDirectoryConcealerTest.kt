/*
 * Checks the concealer's behaviour as the platform would load it. It starts an application, opens
 * a project on a temporary directory and gives that project one module whose content root is the
 * directory. It then instantiates the provider from its treeStructureProvider registration.
 * PsiManager is replaced by a service that returns proxy PSI items, so directory nodes can be
 * built over the real files. The checks run in order on the same node list, switching three inputs
 * one by one: the helper's hide setting, the node's depth, and whether c_cpp_properties.json
 * exists in .idea. The registry flag is reset and the project closed in finally.
 */
package com.jetbrains.cidr.lang

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

/** The registered project-view provider hides .idea under a content root unless it holds c_cpp_properties.json. */
class CLionProjectConfigurationDirectoryConcealerTest {
  /**
   * Builds a proxy PSI item of type T. It answers name, virtual file, project, identity-based
   * equals and hashCode, and the path as toString. Every other call returns null.
   */
  private inline fun <reified T : PsiFileSystemItem> item(project: Project, file: VirtualFile): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
      when (m.name) {
        "getName" -> file.name
        "getVirtualFile" -> file
        "getProject" -> project
        "equals" -> proxy === args[0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> file.path
        else -> null
      }
    } as T

  /**
   * Sorted, so the assertions do not depend on the order in which children come.
   */
  private fun names(nodes: Collection<AbstractTreeNode<*>>) = nodes.map { (it.value as PsiFileSystemItem).name }.sorted()

  @Test
  fun `dot-idea is dropped from a content root's children only while hidden and without c_cpp_properties`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    Files.createDirectories(dir.resolve(".idea"))
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project/>")
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/main.c"), "int main() {}\n")
    Files.writeString(dir.resolve("CMakeLists.txt"), "add_executable(app src/main.c)\n")
    // Refreshes so the virtual file system sees the files just written through java.nio.
    val root = LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.toString())!!
    (project as ComponentManagerImpl).registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      override fun findFile(file: VirtualFile): PsiFile = item(project, file)
      override fun findDirectory(file: VirtualFile): PsiDirectory = item(project, file)
    })
    // Adds module app with the temporary directory as its content root, so the root node below
    // lies on a content root.
    WorkspaceModel.getInstance(project).updateProjectModel("add module") { diff ->
      val url = WorkspaceModel.getInstance(project).virtualFileUrlManager.getOrCreateFromUrl(root.url)
      diff.addEntity(ModuleEntity("app", emptyList(), OCImportedEntitySource) {
        contentRoots = listOf(ContentRootEntity(url, emptyList(), OCImportedEntitySource))
      })
    }
    // The single call throws unless exactly one registration names the concealer class.
    val entry = PluginDescriptorLoader.loaded().extensions().single {
      it.extensionPoint() == "com.intellij.treeStructureProvider" && it.className() == CLionProjectConfigurationDirectoryConcealer::class.java.name
    }
    val provider = PluginDescriptorLoader.instantiate(entry.className()!!, ApplicationManager.getApplication(), project) as TreeStructureProvider
    val rootNode = PsiDirectoryNode(project, item(project, root), null)
    val srcNode = PsiDirectoryNode(project, item(project, root.findChild("src")!!), null)
    val helper = ProjectViewDirectoryHelper.getInstance(project)
    val hideDotIdea = Registry.get("projectView.hide.dot.idea")

    try {
      hideDotIdea.setValue(true)
      val given = rootNode.children.toMutableList<AbstractTreeNode<*>>()
      assertEquals(listOf(".idea", "CMakeLists.txt", "src"), names(given))
      // With only the registry flag set, modify returns the very list it was given.
      assertSame(given, provider.modify(rootNode, given, null))

      helper.setHideProjectConfigurationFilesDirectory(true)
      // Once the helper's hide setting is on, .idea is dropped from the root's children.
      assertEquals(listOf("CMakeLists.txt", "src"), names(provider.modify(rootNode, given, null)))
      val below = srcNode.children.toMutableList<AbstractTreeNode<*>>()
      // Below the content root nothing is dropped, and the same list comes back.
      assertSame(below, provider.modify(srcNode, below, null))

      // The same given list is passed again; only the file on disk changed. With
      // c_cpp_properties.json inside it, .idea stays.
      Files.writeString(dir.resolve(".idea/c_cpp_properties.json"), "{}")
      assertEquals(listOf(".idea", "CMakeLists.txt", "src"), names(provider.modify(rootNode, given, null)))
    }
    finally {
      // The registry value persists beyond this test, so it is set back whatever the outcome.
      hideDotIdea.setValue(false)
      (ProjectManager.getInstance() as ProjectManagerImpl).closeProject(project)
    }
  }
}
