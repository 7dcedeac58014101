/*
 * Checks XcodeDirectoryViewTreeStructureProvider.modify. Under a ProjectViewProjectNode, the
 * external-libraries node is replaced by an XcodeFrameworksVirtualNode and other children keep
 * their place. Under any other parent, the same children list comes back unchanged.
 */
package com.jetbrains.cidr.projectView

import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class XcodeDirectoryViewTreeStructureProviderTest {
  @Test
  fun `under the project root the external libraries become the frameworks node, and other parents keep their children`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val vDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.toString())!!
    // A PsiDirectory proxy that answers only getProject and getVirtualFile; every other call
    // returns null.
    val psiDir = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiDirectory::class.java)) { _, m, _ ->
      when (m.name) { "getProject" -> project; "getVirtualFile" -> vDir; else -> null }
    } as PsiDirectory
    val folder = PsiDirectoryNode(project, psiDir, null)
    val libraries = ExternalLibrariesNode(project, null)
    val children = mutableListOf<AbstractTreeNode<*>>(folder, libraries)
    val provider = XcodeDirectoryViewTreeStructureProvider()

    // The result keeps the order and size of the children: the folder stays first and the
    // replacement takes the libraries node's place.
    val result = provider.modify(ProjectViewProjectNode(project, null), children, null).toList()
    assertEquals(2, result.size)
    assertSame(folder, result[0])
    assertTrue(result[1] is XcodeFrameworksVirtualNode)
    // Under a non-project parent the provider returns the very list it was given.
    assertSame(children, provider.modify(libraries, children, null))
  }
}
