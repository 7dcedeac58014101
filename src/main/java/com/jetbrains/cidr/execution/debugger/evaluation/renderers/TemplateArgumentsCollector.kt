/*
 * Gathers the template-argument nodes of a C++ name tree into a caller's collection by visiting it
 * with a collector whose visitTemplateArguments returns true after the base handling.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

internal class TemplateArgumentsCollector(collectedNodes: MutableCollection<CxxNameNode>) : CxxNameCollector(collectedNodes) {

  override fun visitTemplateArguments(node: CxxNameNode.TemplateArguments): Boolean {
    super.visitTemplateArguments(node)
    return true
  }

  companion object {
    @JvmStatic
    fun CxxNameNode.collectTemplateArguments(): List<CxxNameNode> = arrayListOf<CxxNameNode>().apply {
      collectTemplateArgumentsTo(this)
    }

    @JvmStatic
    fun CxxNameNode.collectTemplateArgumentsTo(result: MutableCollection<CxxNameNode>) {
      // Appends to whatever result already holds.
      TemplateArgumentsCollector(result).visit(this)
    }
  }
}
