/*
 * Marks project view nodes for files that the workspace file index links to OCResolveSourceData by
 * adding a source-root layer to their icon. Nodes without a project or file, directories, and
 * files without such a file set stay unchanged.
 */
package com.jetbrains.cidr.project.treeStructure

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ui.LayeredIcon
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex
import com.jetbrains.cidr.project.workspace.index.OCResolveSourceData

class OCResolveSourceFileNodeDecorator : ProjectViewNodeDecorator {
  override fun decorate(node: ProjectViewNode<*>, data: PresentationData) {
    val project = node.project ?: return
    val file = node.virtualFile ?: return
    if (file.isDirectory) return
    // A null lookup means the file is not a resolve source, so the node keeps its plain look.
    val fileSet = WorkspaceFileIndex.getInstance(project).findFileSetWithCustomData(file, true,
                                                                                    true, true, false,
                                                                                    false, false, false, OCResolveSourceData::class.java) ?: return
    // The overlay sits on top of the node's current icon; if that icon is null, nothing is set.
    data.setIcon(LayeredIcon.layeredIcon(arrayOf(data.getIcon(false) ?: return, AllIcons.Modules.SourceRootFileLayer)))
  }
}
