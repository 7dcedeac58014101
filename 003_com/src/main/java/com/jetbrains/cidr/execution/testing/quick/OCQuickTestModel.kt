package com.jetbrains.cidr.execution.testing.quick

import com.intellij.util.SmartList
import com.intellij.util.containers.SortedList
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel

/**
 * Tree of Quick example groups and examples of one spec class; a sorted model keeps each group's
 * children ordered by method name.
 */
class OCQuickTestModel(className: String, sortTests: Boolean, private val rootNode: QuickGroupNode) :
  XCTestCommonTestModel<OCQuickNodeData>(className, sortTests) {

  override fun getRootNode(): QuickGroupNode = rootNode

  class QuickGroupNode(parent: GroupNode<OCQuickNodeData>?, data: OCQuickNodeData, sortTests: Boolean) :
    GroupNode<OCQuickNodeData>(parent, data) {
    private val children: MutableList<Node<OCQuickNodeData>> =
      if (sortTests) SortedList(Comparator.comparing { it.data.methodName }) else SmartList()

    override fun getChildren(): List<Node<OCQuickNodeData>> = children

    override fun addChild(node: Node<OCQuickNodeData>) {
      children.add(node)
    }
  }

  class QuickTestNode(parent: GroupNode<OCQuickNodeData>?, data: OCQuickNodeData) : TestNode<OCQuickNodeData>(parent, data)
}
