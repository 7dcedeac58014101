/*
 * Shows a dialog with a project-view tree in which the user selects several files, and exposes
 * them as PSI files through selectedSources. createCenterPanel builds a tree structure that hides
 * modules, scratches and consoles, uses no tree structure providers, and passes every child list
 * through filterFiles. The structure is wrapped in a sorted, asynchronously loaded model. Each
 * selection change recomputes mySelectedFiles from the selected nodes, and Enter or a double click
 * on a row confirms the dialog.
 */
package com.jetbrains.cidr.cpp.cmake.actions.generate

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.impl.AbstractProjectTreeStructure
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.util.treeView.AlphaComparator
import com.intellij.ide.util.treeView.NodeRenderer
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.util.NlsContexts
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeSelectionModel

class DefaultTargetDialog(
  private val project: Project,
  @param:NlsContexts.DialogTitle title: String
) : TargetDialog(project) {

  /**
   * Holds the most recent selection, recomputed on each selection change; empty until something is
   * selected.
   */
  private var mySelectedFiles: List<PsiFile> = emptyList()

  override val selectedSources get() = mySelectedFiles

  private var myTree: Tree? = null

  init {
    setTitle(title)
    init()

    // Runs on the event dispatch thread after construction, so the first read happens once init()
    // has built the tree.
    SwingUtilities.invokeLater {
      handleSelectionChanged()
    }
  }

  override fun createCenterPanel(): JComponent {
    val treeStructure = object : AbstractProjectTreeStructure(project) {
      override fun isHideEmptyMiddlePackages(): Boolean {
        return true
      }

      override fun getChildElements(element: Any): Array<Any> {
        return filterFiles(super.getChildElements(element))
      }

      override fun isShowModules(): Boolean {
        return false
      }

      override fun isShowScratchesAndConsoles(): Boolean {
        return false
      }

      override fun getProviders(): List<TreeStructureProvider>? {
        return null
      }
    }

    // Both models are tied to the dialog's disposable, so they are released when the dialog is
    // disposed.
    val fileSystemTreeDisposable = disposable
    val myModel = StructureTreeModel(treeStructure, fileSystemTreeDisposable)
    myModel.setComparator(AlphaComparator.INSTANCE)

    val tree = Tree(AsyncTreeModel(myModel, fileSystemTreeDisposable))
    tree.isRootVisible = false
    tree.expandRow(0)
    // Lets the user select several unrelated files at once.
    tree.selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
    tree.cellRenderer = NodeRenderer()
    val scrollPane = ScrollPaneFactory.createScrollPane(tree)
    scrollPane.preferredSize = JBUI.size(500, 300)
    tree.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (KeyEvent.VK_ENTER == e.keyCode) {
          doOKAction()
        }
      }
    })

    tree.addTreeSelectionListener {
      handleSelectionChanged()
    }
    object : DoubleClickListener() {
      override fun onDoubleClick(event: MouseEvent): Boolean {
        // A double click on empty space is not consumed, so only a click on a row confirms.
        if (tree.getPathForLocation(event.x, event.y) == null) return false
        doOKAction()
        return true
      }
    }.installOn(tree)

    TreeUIHelper.getInstance().installTreeSpeedSearch(tree)

    setOKActionEnabled(true)

    myTree = tree
    mySelectedFiles = emptyList()
    return scrollPane
  }

  private fun handleSelectionChanged() {
    mySelectedFiles = calcSelectedFiles()
  }

  private fun calcSelectedFiles(): List<PsiFile> {
    // Maps each selected path to its project-view node and keeps only nodes backed by a
    // non-directory virtual file that PsiManager resolves to a PsiFile; with no tree or no
    // selection the result is empty. For example, selecting one folder and two files yields two
    // PsiFiles.
    return myTree?.selectionPaths?.toList()?.map {
      (it.lastPathComponent as DefaultMutableTreeNode).userObject as ProjectViewNode<*>
    }?.mapNotNull {
      it.virtualFile
    }?.filter { !it.isDirectory }?.mapNotNull {
      PsiManager.getInstance(project).findFile(it)
    }.orEmpty()
  }

  override fun getDimensionServiceKey(): String {
    // Reuses the stored size and position key of the tree file chooser dialog.
    return "#com.intellij.ide.util.TreeFileChooserDialog"
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return myTree
  }

  companion object {
    /**
     * Accepts every file, so filterFiles keeps all files and every node that can contain any file.
     */
    private val condition: Condition<PsiFile> = Conditions.alwaysTrue()
  }

  // Keeps matching files and the nodes that may contain matching files.
  private fun filterFiles(list: Array<Any>): Array<Any> {
    // A PsiFileNode is unwrapped to its PsiFile and tested with the condition. Other project-view
    // nodes are kept only if they can have matching children. Any other element is dropped.
    return list.filter { element ->
      when (val temp = when (element) {
        is PsiFile -> element
        is PsiFileNode -> element.value
        is ProjectViewNode<*> -> element as NavigationItem
        else -> null
      }) {
        is PsiFile -> condition.value(temp)
        is ProjectViewNode<*> -> temp.canHaveChildrenMatching(condition)
        else -> false
      }
    }.toTypedArray()
  }
}
