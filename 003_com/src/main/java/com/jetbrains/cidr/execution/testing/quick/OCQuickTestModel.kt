package com.jetbrains.cidr.execution.testing.quick

import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel

/**
 * Tree of Quick example groups and examples of one spec class.
 */
class OCQuickTestModel(className: String, sortTests: Boolean, private val rootNode: GroupNode<OCQuickNodeData>) :
  XCTestCommonTestModel<OCQuickNodeData>(className, sortTests) {

  override fun getRootNode(): GroupNode<OCQuickNodeData> = rootNode
}
