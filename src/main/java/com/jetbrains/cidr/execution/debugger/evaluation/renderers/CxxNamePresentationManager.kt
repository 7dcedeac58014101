package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import java.util.Collections
import java.util.IdentityHashMap

/** Decides for each node of a name whether it is shown in full, folded, or both. */
interface CxxNamePresentationManager {
  fun get(node: CxxNameNode): Presentation

  /** The node to render in full and the node to render folded; null where that form is not rendered. */
  data class Presentation(val showNode: CxxNameNode?, val foldNode: CxxNameNode?)
}

/**
 * Folds the template argument lists of [rootNode] that are nested deeper than the options allow; every other node is
 * shown. Nodes are told apart by identity, since equal subtrees may stand at different depths.
 */
class CxxNamePresentationManagerImpl(rootNode: CxxNameNode, private val options: CxxNameRenderOptions) : CxxNamePresentationManager {
  private val folded: MutableSet<CxxNameNode> = Collections.newSetFromMap(IdentityHashMap())

  init {
    FoldedNodesCollector().visit(rootNode)
  }

  override fun get(node: CxxNameNode): CxxNamePresentationManager.Presentation =
    if (node in folded) CxxNamePresentationManager.Presentation(null, node) else CxxNamePresentationManager.Presentation(node, null)

  private inner class FoldedNodesCollector : CxxNameVisitor<Unit> {
    private var depth = 0

    override fun defaultVisit(node: CxxNameNode) = Unit

    override fun visitTemplateArguments(node: CxxNameNode.TemplateArguments) {
      depth++
      if (depth > options.templateArgumentsFoldingDepth) folded += node else super.visitTemplateArguments(node)
      depth--
    }
  }
}

/** The visitor whose default methods walk every child; the folding renderer builds on it. */
typealias CxxNameBaseVisitor<T> = CxxNameVisitor<T>
