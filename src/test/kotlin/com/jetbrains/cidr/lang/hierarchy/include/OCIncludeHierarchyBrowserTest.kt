/*
 * Checks the include hierarchy browser and its registered provider on proxy C files. Each time a
 * file proxy is asked for its children, it reads the shared includes map by name and returns one
 * include directive proxy per listed file. The browser walks those directives to build a Swing
 * tree, which render turns into nested text. The first test switches the browser to the includes
 * view through its toolbar action and checks the tree, the root's element and the type name of the
 * included-by action. The second test reaches the browser through the type hierarchy provider
 * extension.
 */
package com.jetbrains.cidr.lang.hierarchy.include

import com.intellij.idea.startApplication
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCIncludeDirective
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

class OCIncludeHierarchyBrowserTest {
  /**
   * The keys are file names; children are looked up at call time, so entries may be added after
   * the file proxies exist.
   */
  private val includes = mutableMapOf<String, List<OCFile>>()
  /**
   * Only the second test assigns this field; the first uses a local project, so there file proxies
   * answer getProject with null.
   */
  private var project: Project? = null

  /**
   * getChildren builds new directive proxies on every call, in list order, and toString gives the
   * name that render prints.
   */
  private fun file(name: String): OCFile = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCFile::class.java)) { self, m, args ->
    when (m.name) {
      "getName" -> name
      "getProject" -> project
      "getChildren" -> includes[name].orEmpty().map { directive(it) }.toTypedArray<PsiElement>()
      "equals" -> self === args[0]
      "hashCode" -> System.identityHashCode(self)
      "toString" -> name
      else -> null
    }
  } as OCFile

  /**
   * A directive answers only its target file and an empty list of children.
   */
  private fun directive(target: OCFile): OCIncludeDirective = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCIncludeDirective::class.java)) { self, m, _ ->
    when (m.name) {
      "getIncludedFile" -> target
      "getChildren" -> emptyArray<PsiElement>()
      "hashCode" -> System.identityHashCode(self)
      else -> null
    }
  } as OCIncludeDirective

  /**
   * Prints the node's object and, if the node has children, their renderings in brackets joined by
   * ", "; a.c with leaves b.h and c.h gives a.c(b.h, c.h).
   */
  private fun render(node: DefaultMutableTreeNode): String =
    node.userObject.toString() + if (node.childCount == 0) "" else (0 until node.childCount).joinToString(", ", "(", ")") { render(node.getChildAt(it) as DefaultMutableTreeNode) }

  @Test
  fun `the includes view lists each file's includes by name and stops at a cycle`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val a = file("a.c")
    val b = file("b.h")
    val c = file("c.h")
    // a.c lists c.h before b.h, and b.h includes a.c back, which forms a cycle.
    includes["a.c"] = listOf(c, b)
    includes["b.h"] = listOf(a, c)

    val browser = OCIncludeHierarchyBrowser(project, a)
    val context = SimpleDataContext.builder().add(OCIncludeHierarchyBrowser.DATA_KEY, browser).build()
    // The toolbar starts with the included-by and the includes view switches.
    val (viewIncludedBy, viewIncludes) = browser.toolbarGroup.getChildren(null)
    viewIncludes.actionPerformed(AnActionEvent.createFromDataContext("test", null, context))

    val tree = (browser.getComponent(0) as JScrollPane).viewport.view as JTree
    // The children come out as b.h, c.h even though they are listed c.h, b.h; the a.c under b.h is
    // a leaf, so the cycle is cut after one repeat.
    assertEquals("a.c(b.h(a.c, c.h), c.h)", render(tree.model.root as DefaultMutableTreeNode))
    // The root's descriptor maps back to the same file proxy the browser was opened on; equals on
    // that proxy is identity.
    assertEquals(a, browser.getElementFromDescriptor((tree.model.root as DefaultMutableTreeNode).userObject as HierarchyNodeDescriptor))
    assertEquals(OCIncludeHierarchyBrowser.getIncludedByHierarchyType(), (viewIncludedBy as OCIncludeHierarchyBrowser.ViewIncludedHierarchyAction).typeName)
  }

  @Test
  fun `the registered type hierarchy provider opens a C-family file on the files it includes`(@TempDir dir: Path) {
    startApplication(emptyList())
    project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val a = file("a.c")
    val b = file("b.h")
    includes["a.c"] = listOf(b)
    // single fails unless exactly one registered type hierarchy provider is the include provider.
    val provider = ExtensionPointName<HierarchyProvider>("com.intellij.typeHierarchyProvider").extensionList.single { it is OCIncludeHierarchyProvider }

    val other = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, _, _ -> null } as PsiFile
    // A file that is not an OCFile gives no target, so the provider opens nothing for it.
    assertNull(provider.getTarget(SimpleDataContext.builder().add(CommonDataKeys.PSI_FILE, other).build()))
    val target = provider.getTarget(SimpleDataContext.builder().add(CommonDataKeys.PSI_FILE, a).build())!!
    val browser = provider.createHierarchyBrowser(target) as OCIncludeHierarchyBrowser
    // Activating the browser builds the tree with no toolbar action, and the result shows the
    // includes view.
    provider.browserActivated(browser)

    val tree = (browser.getComponent(0) as JScrollPane).viewport.view as JTree
    assertEquals("a.c(b.h)", render(tree.model.root as DefaultMutableTreeNode))
  }
}
