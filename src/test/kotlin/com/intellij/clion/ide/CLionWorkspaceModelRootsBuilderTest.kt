/*
 * Opens real projects in temporary directories, links a test workspace and checks what loading it
 * produces. The first test checks the module's content roots in the workspace model. The second
 * checks the module icon that the project view decorator gives to directories. The first test
 * switches the platform prefix to CLion while it runs and restores the previous value afterwards.
 */
package com.intellij.clion.ide

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.psi.PsiDirectory
import com.jetbrains.cidr.project.workspace.CidrWorkspaceTest.TestWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Path

class CLionWorkspaceModelRootsBuilderTest {
  @Test
  fun externalSourcesOfOneFolderShareOneContentRoot(@TempDir dir: Path, @TempDir external: Path) {
    // The old prefix is saved so that finally can restore it, or clear it if it was unset.
    val prefix = System.getProperty("idea.platform.prefix")
    System.setProperty("idea.platform.prefix", "CLion")
    try {
      startApplication(emptyList())
      val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
      // Both files lie in a directory outside the project, and each file's text includes its own
      // file name.
      val sources = listOf("a.c", "b.c").map { external.resolve(it).toFile().apply { writeText("int $name;") } }
      val workspace = TestWorkspace(project, sources)
      workspace.link(dir)
      assertTrue(workspace.load(true))
      // The content roots are rebuilt synchronously, so the snapshot read next is already up to
      // date.
      @Suppress("DEPRECATION")
      workspace.updateContentRootsBlocking()

      val module = WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java).single()
      // Maps each content root URL to the URLs of its source roots.
      val roots = module.contentRoots.associate { root -> root.url.url to root.sourceRoots.map { it.url.url } }
      // Expected: the project directory is a root with no source roots, and the external directory
      // is one shared root listing both files as source roots.
      assertEquals(mapOf(VfsUtilCore.pathToUrl(dir.toString()) to emptyList(),
                         VfsUtilCore.pathToUrl(external.toString()) to sources.map { VfsUtilCore.pathToUrl(it.path) }), roots)
      assertTrue(workspace.unload(true))
    }
    finally {
      if (prefix == null) System.clearProperty("idea.platform.prefix") else System.setProperty("idea.platform.prefix", prefix)
    }
  }

  @Test
  fun projectViewMarksTheProjectDirectoryOfALoadedWorkspaceAsAModule(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val sub = dir.resolve("sub").toFile().apply { mkdirs() }
    // Runs the decorator on a project-view node for the file and returns the icon it set, or null
    // if it set none.
    fun iconOf(file: File) = PresentationData().also {
      val vFile = LocalFileSystem.getInstance().findFileByIoFile(file)!!
      // A dynamic proxy implements PsiDirectory, answering only getProject and getVirtualFile;
      // every other method returns null.
      val directory = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiDirectory::class.java)) { _, m, _ ->
        when (m.name) { "getProject" -> project; "getVirtualFile" -> vFile; else -> null }
      } as PsiDirectory
      CLionProjectViewDecorator().decorate(PsiDirectoryNode(project, directory, null), it)
    }.getIcon(false)

    val workspace = TestWorkspace(project, emptyList())
    workspace.link(dir)
    // Before the workspace loads, the linked directory gets no icon.
    assertNull(iconOf(dir.toFile()))
    assertTrue(workspace.load(true))
    assertEquals(AllIcons.Nodes.Module, iconOf(dir.toFile()))
    // Only the project directory itself is marked; its subdirectory stays without an icon.
    assertNull(iconOf(sub))
    assertTrue(workspace.unload(true))
  }
}
