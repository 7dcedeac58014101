package com.jetbrains.cidr.cpp.profiling

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileError
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * The errors a memory tool reported in one run, as a tree: an error node per error, under it a
 * node per part of the report, under that a node per frame.
 */
class MemoryProfileTreeDataModel(title: String, val project: Project) : DefaultTreeModel(MemoryProfileTreeNode(title)) {
  private val myErrors = mutableListOf<MemoryProfileError>()

  val errors: List<MemoryProfileError>
    get() = synchronized(myErrors) { myErrors.toList() }

  fun addError(error: MemoryProfileError) {
    synchronized(myErrors) { myErrors.add(error) }
    val errorNode = MemoryProfileTreeNode(error)
    for (description in error.problemDescriptions) {
      val descriptionNode = MemoryProfileTreeNode(description)
      description.stack.frames.forEach { descriptionNode.add(MemoryProfileTreeNode(it)) }
      errorNode.add(descriptionNode)
    }
    val insert = Runnable {
      val root = root as MemoryProfileTreeNode
      insertNodeInto(errorNode, root, root.childCount)
    }
    val application = ApplicationManager.getApplication()
    if (application.isDispatchThread) insert.run() else application.invokeLater(insert)
  }
}
