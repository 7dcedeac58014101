/*
 * Reshapes the project view so that files outside a module's content root appear under one extra
 * grouping node instead of inside the module. At the project node, each module node's children are
 * split into regular and external nodes. The external ones become directories, are merged with
 * directories that extension providers report for workspace-model entities, and are appended as a
 * CidrExternalSourcesGroupingNode. At each module node directly under the project node, only the
 * regular children are kept. Content roots come from the initialized CidrWorkspace bound to the
 * node's module.
 */
package com.jetbrains.cidr.project.treeStructure

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewModuleNode
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.jetbrains.cidr.project.workspace.CidrWorkspace

class CidrExternalSourcesStructureProvider(val project: Project) : TreeStructureProvider, DumbAware {
  override fun modify(
    parent: AbstractTreeNode<*>,
    children: Collection<AbstractTreeNode<*>>,
    settings: ViewSettings?
  ): Collection<AbstractTreeNode<*>> {
    // Module nodes are handled only when their parent is the project node (checked inside), so
    // nested module nodes pass through unchanged.
    if (parent is ProjectViewModuleNode) {
      return modifyModuleNode(parent, children)
    }
    else if (parent is ProjectViewProjectNode) {
      return modifyProjectNode(children, settings)
    }
    return children
  }

  private fun modifyProjectNode(children: Collection<AbstractTreeNode<*>>, settings: ViewSettings?): Collection<AbstractTreeNode<*>> {
    // External directories derived from module nodes
    val moduleNodesExternalDirectories = children
      .filterIsInstance<ProjectViewModuleNode>()
      .flatMap { splitModuleNodes(it, it.children).externalNodes }
      .mapNotNull { if (it is PsiDirectoryNode) it.virtualFile else if (it is PsiFileNode) it.virtualFile?.parent else null }

    val storage = WorkspaceModel.getInstance(project).currentSnapshot

    // External directories contributed by CidrExternalSourcesNodesProvider extensions
    val entityExternalDirectories =
      CidrExternalSourcesNodesProvider.EP.extensionList.flatMap { collectFromProvider(it, storage) }

    // The set merges a directory reported by both sources, or by several modules, into one entry.
    val externalDirectories = (moduleNodesExternalDirectories + entityExternalDirectories).toSet()

    // With no external directories, no grouping node is added.
    if (externalDirectories.isEmpty()) return children

    return children + CidrExternalSourcesGroupingNode(externalDirectories, project, settings)
  }

  private fun <T : WorkspaceEntity> collectFromProvider(
    provider: CidrExternalSourcesNodesProvider<T>,
    storage: EntityStorage
  ): List<VirtualFile> = storage.entities(provider.entityClass).flatMap { provider.getExternalDirs(it, project) }.toList()

  private fun modifyModuleNode(
    moduleNode: ProjectViewModuleNode,
    children: Collection<AbstractTreeNode<*>>
  ): Collection<AbstractTreeNode<*>> {
    if (moduleNode.parent !is ProjectViewProjectNode) return children

    // External children are dropped here because modifyProjectNode shows them under the grouping
    // node instead.
    val regularNodes = splitModuleNodes(moduleNode, children).regularNodes

    // When the only regular child is the directory of the module's content root,
    // unwrap it and show that directory's children directly.
    val contentRoot = getContentRoot(moduleNode)
    // For example, a module whose only regular child is its content root /p shows /p's children
    // directly, without the /p level.
    if (contentRoot != null && regularNodes.size == 1) {
      val onlyChild = regularNodes.single()
      if (onlyChild is PsiDirectoryNode && onlyChild.virtualFile == contentRoot) {
        return onlyChild.children
      }
    }

    return regularNodes
  }

  private fun splitModuleNodes(moduleNode: ProjectViewModuleNode, children: Collection<AbstractTreeNode<*>>): ModuleNodesSplit {
    val parent = moduleNode.parent
    // A null parent still passes, so the split also runs for module nodes that have no parent.
    if (parent != null && parent !is ProjectViewProjectNode) return ModuleNodesSplit(children, emptyList())

    // Without a known content root, nothing is treated as external.
    val contentRoot = getContentRoot(moduleNode) ?: return ModuleNodesSplit(children, emptyList())
    // Children whose file lies outside the content root are treated as external
    val regularNodes = mutableListOf<AbstractTreeNode<*>>()
    val externalNodes = mutableListOf<AbstractTreeNode<*>>()
    for (child in children) {
      val file = when (child) {
        is PsiFileNode -> child.virtualFile
        is PsiDirectoryNode -> child.virtualFile
        else -> null
      }
      // Since strict is false, the content root itself counts as inside. Nodes with no file, such
      // as other node types, stay regular.
      if (file != null && !VfsUtil.isAncestor(contentRoot, file, false)) {
        externalNodes.add(child)
      }
      else {
        regularNodes.add(child)
      }
    }
    return ModuleNodesSplit(regularNodes, externalNodes)
  }

  private data class ModuleNodesSplit(val regularNodes: Collection<AbstractTreeNode<*>>, val externalNodes: Collection<AbstractTreeNode<*>>)

  private fun getContentRoot(moduleNode: ProjectViewModuleNode): VirtualFile? {
    val module = moduleNode.value ?: return null

    val workspace = CidrWorkspace.getInitializedWorkspaces(project)
      .firstOrNull { it.module == module } ?: return null

    /**
     * If the workspace has no effective content root, the project path is looked up without
     * refreshing the virtual file system and may yield null.
     */
    return workspace.effectiveContentRoot ?: VfsUtil.findFile(workspace.projectPath, false)
  }
}
