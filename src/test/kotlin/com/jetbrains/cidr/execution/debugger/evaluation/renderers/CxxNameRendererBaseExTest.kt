/*
 * Renders a parsed type with CxxNameRendererBaseEx under two option sets. The default writes the
 * type back unchanged. A folding depth of 1 with no space between closing brackets hides the
 * deeper template arguments behind an ellipsis.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CxxNameRendererBaseExTest {
  private class Renderer(root: CxxNameNode, options: CxxNameRenderOptions, public override val result: AppendableWithLookbehind)
    : CxxNameRendererBaseEx(root, options) {
    override fun defaultVisit(node: CxxNameNode) = Unit
  }

  private fun render(type: String, options: CxxNameRenderOptions): String {
    val node = parseTypeId(type)!!
    // The same root node is given to the renderer and to visit.
    return AppendableWithLookbehind().also { Renderer(node, options, it).visit(node) }.toString()
  }

  @Test
  fun deepTemplateArgumentListsAreFolded() {
    val type = "std::map<int, std::vector<std::pair<int, int> > > *"
    assertEquals(type, render(type, CxxNameRenderOptions.DEFAULT))
    // With depth 1 the map's own arguments stay, the vector's list one level deeper becomes a
    // single ellipsis, and the closing brackets are written as '>>'.
    assertEquals("std::map<int, std::vector<\u2026>> *",
                 render(type, CxxNameRenderOptions(addSpaceBetweenAngleBrackets = false, templateArgumentsFoldingDepth = 1)))
  }
}
