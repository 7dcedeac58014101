package com.jetbrains.cidr.cpp.profiling.ui

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTree
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The view of a memory tool's errors: the tree of the data model. [editSettingsActionId] names the
 * action that opens the tool's settings, [popupGroupId] the tree's context menu.
 */
class MemoryProfileOutputPanel(val dataModel: MemoryProfileTreeDataModel,
                               val editSettingsActionId: String,
                               val popupGroupId: String,
                               val project: Project) : JPanel(BorderLayout()) {
  val tree: MemoryProfileTree = MemoryProfileTree(dataModel)
  /** The tool's raw report, for the export action. */
  var exportContent: String? = null

  init {
    add(JScrollPane(tree), BorderLayout.CENTER)
  }
}
