package com.jetbrains.cidr.execution.debugger.evaluation.renderers

/**
 * Walks a name tree and adds to [collectedNodes] every node whose visit method returns true. No node is
 * collected by default; subclasses pick the kinds they want by overriding their visit methods.
 * The walk is post-order, so inner nodes are added before the nodes that hold them.
 */
abstract class CxxNameCollector(private val collectedNodes: MutableCollection<CxxNameNode>) : CxxNameVisitor<Boolean> {
  override fun defaultVisit(node: CxxNameNode): Boolean = false

  override fun visit(node: CxxNameNode): Boolean {
    val collect = super.visit(node)
    if (collect) collectedNodes.add(node)
    return collect
  }
}
