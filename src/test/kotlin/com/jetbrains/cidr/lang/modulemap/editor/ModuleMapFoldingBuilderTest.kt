/*
 * Builds a fake module map tree by hand and runs the folding builder that the plugin registers for
 * the ModuleMap language. It checks which ranges fold and what text they show. The tree holds a
 * run of two line comments and a lone one. It also holds a module A with a one-line block comment,
 * a nested module B and a two-line block comment, and a module C whose closing brace is missing.
 * Expected ranges are computed from the text with indexOf, so they depend on the order of braces
 * in that text.
 */
package com.jetbrains.cidr.lang.modulemap.editor

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.lang.folding.CustomFoldingBuilder
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.madeUpComment
import com.jetbrains.cidr.lang.madeUpLeaf
import com.jetbrains.cidr.lang.madeUpNode
import com.jetbrains.cidr.lang.madeUpSpace
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.BLOCK_COMMENT
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.EOL_COMMENT
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.L_CURLY
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.MODULE_DECLARATION
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.R_CURLY
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapModuleDeclaration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModuleMapFoldingBuilderTest {
  /**
   * A generic token type used for the "module" keyword and the module names, which the folding
   * builder is not expected to look at.
   */
  private val word = IElementType("WORD")

  /**
   * Produces "module NAME {" followed by the body and then "}", or leaves out the closing brace
   * when closed is false, so that an unterminated module can be tested.
   */
  private fun module(name: String, vararg body: com.intellij.psi.impl.source.tree.TreeElement, closed: Boolean = true) =
    madeUpNode(MODULE_DECLARATION, ModuleMapModuleDeclaration::class.java, children = listOfNotNull(
      madeUpLeaf(word, "module"), madeUpSpace(" "), madeUpLeaf(word, name), madeUpSpace(" "), madeUpLeaf(L_CURLY, "{"),
      *body, if (closed) madeUpLeaf(R_CURLY, "}") else null))

  @Test
  fun foldsModuleBodiesMultiLineBlockCommentsAndRunsOfLineComments() {
    val file = madeUpNode(IElementType("MODULE_MAP_FILE"), ModuleMapFile::class.java, children = listOf(
      madeUpComment(EOL_COMMENT, "// first"), madeUpSpace("\n"), madeUpComment(EOL_COMMENT, "// second"), madeUpSpace("\n\n"),
      madeUpComment(EOL_COMMENT, "// lone"), madeUpSpace("\n"),
      module("A",
             madeUpSpace("\n  "), madeUpComment(BLOCK_COMMENT, "/* one line */"), madeUpSpace("\n  "),
             module("B", madeUpSpace("\n  ")), madeUpSpace("\n  "),
             madeUpComment(BLOCK_COMMENT, "/* two\n lines */"), madeUpSpace("\n")),
      madeUpSpace("\n"),
      module("C", madeUpSpace("\n  header \"c.h\"\n"), closed = false)))
    val text = file.text

    // The editor takes the folding builder registered for the module map language.
    val entry = PluginDescriptorLoader.loaded().extensions().single {
      it.extensionPoint() == "com.intellij.lang.foldingBuilder" && it.attributes()["language"] == "ModuleMap"
    }
    val builder = PluginDescriptorLoader.instantiate(entry.className()!!) as CustomFoldingBuilder
    // Each region becomes a pair of its range and its placeholder text, in the order the builder
    // returns them.
    val regions = builder.buildFoldRegions(file.psi, DocumentImpl(text), false).map { it.range to builder.getPlaceholderText(it.element, it.range) }

    // The run spans from offset 0, where "// first" starts, to the end of "// second"; the blank
    // line before "// lone" breaks the run.
    val run = TextRange(0, text.indexOf("// second") + "// second".length)
    // The first "}" in the text is B's, because B closes inside A before anything else does.
    val b = TextRange(text.indexOf("{", text.indexOf("module B")), text.indexOf("}") + 1)
    val twoLines = TextRange.from(text.indexOf("/* two"), "/* two\n lines */".length)
    // C has no closing brace, so the last "}" in the text is A's, and A's range runs from the
    // first "{" to there.
    val a = TextRange(text.indexOf("{"), text.lastIndexOf("}") + 1)
    // C's last "{" has no match, so its region runs to the end of the text.
    val c = TextRange(text.lastIndexOf("{"), text.length)
    // Both comments of the run give the run's range; the lone comment and the one-line block comment give none.
    // Module bodies show braces around the ellipsis, comments the ellipsis alone.
    assertEquals(listOf(run to "…", run to "…", b to "{…}", twoLines to "…", a to "{…}", c to "{…}"), regions)
  }
}
