/*
 * Shows a settings page that lists every run configuration whose configuration is
 * DebugTargetParameters in a sorted tree, with an editor panel beside it. Each tree node wraps a
 * DebugTargetEditor. The Add, Remove and Copy toolbar actions change only the tree and
 * deletedItems. The run manager is changed only in apply, which removes the pending deletions and
 * then registers the new items. The editors sequence reads the tree's children each time, so the
 * tree is the one record of which targets exist.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerEx
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.icons.AllIcons
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.cidr.cpp.CLionExecutionBundle

import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class NamedDebugTargetConfigurable(val project: Project) : Configurable {
  private val initialTreeAndEditorWidthRatio = 0.3f
  /**
   * Orders nodes by configuration name, ignoring case; a node without an editor sorts as an empty
   * name, which puts it first.
   */
  private val nodeComparator = Comparator<DefaultMutableTreeNode> { node1, node2 ->
    val caseInsensitiveOrder: Comparator<String> = String.CASE_INSENSITIVE_ORDER
    caseInsensitiveOrder.compare((node1.userObject as? DebugTargetEditor)?.config?.name ?: "",
                                 (node2.userObject as? DebugTargetEditor)?.config?.name ?: "")
  }
  /**
   * Holds configurations that already existed in the run manager and were removed from the tree;
   * apply removes them from the run manager and clears this list.
   */
  private val deletedItems = mutableListOf<RunConfiguration>()
  private val treeRoot = DefaultMutableTreeNode("root")
  internal val treeModel: DefaultTreeModel = DefaultTreeModel(treeRoot)
  internal val tree = Tree(treeModel)
  private val emptyPanel = JBPanel<JBPanel<*>>()
  /**
   * Created as a child of DebugTargetService, so it is disposed either with that service or in
   * disposeUIResources, whichever comes first.
   */
  internal val disposable: Disposable = Disposer.newDisposable(project.service<DebugTargetService>())

  override fun getDisplayName(): String = CLionExecutionBundle.message("debug.targets.configurable.name.debug.target")

  override fun getHelpTopic(): String = "cidr.debugger.targets.configurable"

  override fun disposeUIResources() {
    super.disposeUIResources()
    Disposer.dispose(disposable)
  }

  /**
   * Recomputed on each access from the root's direct children in tree order; nodes whose user
   * object is not a DebugTargetEditor are skipped.
   */
  internal val editors: Sequence<DebugTargetEditor>
    get() = treeRoot.children().iterator().asSequence()
      .mapNotNull { item -> (item as? DefaultMutableTreeNode)?.userObject as? DebugTargetEditor }

  private fun refreshTree() {
    val selected = tree.selectionPath
    // reload() drops the selection, so the saved path is set again afterwards; this only works if
    // that node is still in the tree.
    treeModel.reload()
    tree.selectionPath = selected
  }

  private fun selectedItem(): Pair<DefaultMutableTreeNode?, DebugTargetEditor?> {
    val selectedNode = tree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode
    val selectedItem = selectedNode?.userObject as? DebugTargetEditor
    return selectedNode to selectedItem
  }

  /**
   * Selects the tree node of the debug target with this id; nothing happens when no node has it.
   */
  fun selectDebugTarget(uniqueID: Int) {
    // Matches on the uniqueID of the editor's DebugTargetParameters; the first match wins.
    val node = treeRoot.children().asSequence().mapNotNull { it as? DefaultMutableTreeNode }.firstOrNull {
      ((it.userObject as? DebugTargetEditor)?.config?.configuration as? DebugTargetParameters)?.uniqueID == uniqueID
    } ?: return
    TreeUtil.selectInTree(node, false, tree)
  }

  override fun createComponent(): JComponent {
    val splitter = JBSplitter(false, initialTreeAndEditorWidthRatio)

    RunManagerEx.getInstanceEx(project).allSettings.forEach { e ->
      if (e.configuration is DebugTargetParameters) {
        // Existing settings are wrapped with newItem = false, so apply does not add them to the
        // run manager a second time.
        treeRoot.insert(createTreeNode(e, false), treeRoot.childCount)
      }
    }

    // The tree is sorted only here; nodes added later stay where they were inserted (at the end
    // for Add, after the source for Copy).
    TreeUtil.sort(treeModel, nodeComparator)
    tree.isRootVisible = false
    // Swaps the right-hand side to the selected editor, or to emptyPanel when nothing is selected;
    // the ActivityTracker bump makes toolbar enablement update again.
    tree.addTreeSelectionListener {
      val selectedEditor = selectedItem().second
      val component = selectedEditor?.component ?: emptyPanel
      splitter.secondComponent = component
      ActivityTracker.getInstance().inc()
    }
    tree.cellRenderer = DebugTargetCellRenderer()

    // Remove and Copy are enabled only while a node is selected; Add has no update override.
    val enabledSelection: (AnActionEvent) -> Unit = { it.presentation.isEnabled = !tree.isSelectionEmpty }
    val actionGroup = DefaultActionGroup(
      object : DumbAwareAction(AllIcons.General.Add) {
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

        override fun actionPerformed(e: AnActionEvent) {
          addNewDebugTarget()
        }
      },
      object : DumbAwareAction(AllIcons.General.Remove) {
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
          enabledSelection(e)
        }

        override fun actionPerformed(e: AnActionEvent) {
          deleteDebugTarget()
        }
      },
      object : DumbAwareAction(AllIcons.Actions.Copy) {
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
          enabledSelection(e)
        }

        override fun actionPerformed(e: AnActionEvent) {
          cloneDebugTarget()
        }
      }
    )
    val toolbar = ActionManager.getInstance().createActionToolbar("toolbar", actionGroup, true)
    splitter.firstComponent = panel {
      row {
        cell(toolbar.component)
      }
      row {
        val treeScrollPane = JBScrollPane(tree)
        treeScrollPane.preferredSize = Dimension(100, 100)
        cell(treeScrollPane)
          .align(Align.FILL).resizableColumn()
      }.resizableRow()
    }
    toolbar.setTargetComponent(splitter.firstComponent)

    splitter.secondComponent = emptyPanel

    treeModel.reload()
    // Selecting the first row fires the listener, which puts that target's editor on screen at
    // once.
    if (treeRoot.childCount > 0) tree.setSelectionRow(0)
    splitter.minimumSize = Dimension(800, 400)
    return splitter
  }

  private fun createTreeNode(configuration: RunnerAndConfigurationSettings, newItem: Boolean): DefaultMutableTreeNode {
    val targetEditor = DebugTargetEditor(this, configuration, newItem)
    val treeNode = DefaultMutableTreeNode(targetEditor)
    // Redraws this node's label when the editor reports a name change, so the tree follows unsaved
    // edits.
    targetEditor.nameChanged = {
      treeModel.nodeChanged(treeNode)
    }
    return treeNode
  }

  private fun cloneDebugTarget() {
    val (node, editor) = selectedItem()
    if (node == null || editor == null) return

    val newConfiguration: RunConfiguration = editor.config.configuration.clone()
    // Uses the editor's current, possibly unsaved, name. Because the source editor already holds
    // that name, cloning "Board" gives at least "Board (1)", or "Board (2)" if that is taken too.
    newConfiguration.name = findNewName(RunManager.getInstance(project), editor.currentName())
    // create settings for the copy and insert it right after the selected node
    val configAndSettings = RunManager.getInstance(project).createConfiguration(newConfiguration, editor.config.factory)
    val newNode = createTreeNode(configAndSettings, true)
    // Puts the copy directly below the source node instead of in sorted position.
    val insertIndex = treeRoot.getIndex(node) + 1
    treeRoot.insert(newNode, insertIndex)
    refreshTree()
    TreeUtil.selectInTree(newNode, false, tree).doWhenDone {
      ActivityTracker.getInstance().inc()
    }
  }

  private fun addNewDebugTarget() {
    val runManager = RunManager.getInstance(project)
    val name = findNewName(runManager)

    // create settings of the remote GDB server type and add them to the tree
    val configType = ConfigurationTypeUtil.findConfigurationType("com.jetbrains.cidr.embedded.customgdbserver.type")
                     ?: error("Giving up - Remote GDB server configuration type is broken")
    val configuration = runManager.createConfiguration(name,
                                                       configType.javaClass)
    val treeNode = createTreeNode(configuration, true)

    treeRoot.add(treeNode)
    treeModel.reload()

    TreeUtil.selectInTree(treeNode, false, tree).doWhenDone { ActivityTracker.getInstance().inc() }
  }

  @Suppress("DialogTitleCapitalization")
  private fun deleteDebugTarget() {
    val (node, editor) = selectedItem()
    if (node == null) return

    // remove from model and tree
    val nodeToSelect = node.previousSibling ?: node.nextSibling
    treeModel.removeNodeFromParent(node)
    if (editor != null) {
      // New items were never registered with the run manager, so dropping their node is enough to
      // discard them.
      if (!editor.newItem) {
        // only remember for deletion if it already exists in the run manager
        deletedItems.add(editor.config.configuration)
      }
    }

    refreshTree()
    TreeUtil.selectInTree(nodeToSelect, false, tree).doWhenDone { ActivityTracker.getInstance().inc() }
  }

  /**
   * Checks both the run manager and the names shown in open editors. It tries defName first, then
   * "defName (1)", "defName (2)" and so on, with at most 1000 numbered attempts.
   */
  private fun findNewName(runManager: RunManager, defName: String = CLionExecutionBundle.message("debug.targets.configurable.new.debug.target")): String {
    var newName = defName
    var counter = 0
    while (counter < 1000) {
      if (runManager.findConfigurationByName(newName) == null && !editors.any { it.currentName() == newName }) {
        break
      }
      counter++
      newName = "$defName ($counter)"
    }
    return newName
  }

  /**
   * Reports a change if any editor has edits or any existing configuration is waiting to be
   * deleted.
   */
  override fun isModified(): Boolean = editors.any { it.isModified() } || deletedItems.isNotEmpty()

  override fun apply() {
    // Every editor is validated before the run manager is touched, so if a validate call throws,
    // apply stops with nothing removed or added.
    editors.forEach { it.validate() }

    RunManagerImpl.getInstanceImpl(project).let { runManager ->
      // first remove old configurations
      runManager.removeConfigurations(runManager.allSettings.filter { deletedItems.contains(it.configuration) })
      deletedItems.clear()
      // then add new and apply all
      editors.forEach {
        it.apply()
        // The editor's values are applied before a new item's settings are registered, so they are
        // added in their edited state.
        if (it.newItem) runManager.addConfiguration(it.config)
      }
    }
  }
}
