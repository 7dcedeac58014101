/*
 * Flags an unresolved angle-bracket include of C++ in a C++ file, such as #include <C++>, with a
 * weak warning over the whole directive. visitImportDirective filters the directive and finds its
 * keyword and path children. doAnnotate then trims their ranges and adds the warning with an
 * OCNavigateIncludeCPP quick fix. Finally, doColorText paints the keyword character by character
 * in rainbow colors and the path in a fixed color. Annotations go through the inherited holder,
 * which must be set during a visit.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.PlatformUtils
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCIncludeDirective
import com.jetbrains.cidr.lang.util.OCElementsRange

class OCIncludeCPPAnnotator : OCAnnotator() {

  /**
   * Runs only on CIDR-based IDEs, on top of the base class's own enable check.
   */
  override fun isEnabled(): Boolean {
    return super.isEnabled() && PlatformUtils.isCidr()
  }

  override fun visitImportDirective(directive: OCIncludeDirective) {
    // Bails out when there is no holder to report into, or when the directive is empty, not in
    // angle-bracket form, not in a C++ file, or already resolves to a file.
    if (holder == null
        || directive.text.isEmpty()
        || directive.delimiters != OCIncludeDirective.Delimiters.ANGLE_BRACKETS
        || !directive.containingOCFile.kind.isCpp
        || directive.includedFile != null) return

    // Takes the first element in the directive's subtree whose type is a preprocessor-directive
    // type; its text is checked against #include below.
    val includeProcessor = PsiElementProcessor.FindFilteredElement<PsiElement>(PreprocessorDirectiveFilter)
    PsiTreeUtil.processElements(directive, includeProcessor)
    val includeChild = includeProcessor.foundElement ?: return

    val cppProcessor = PsiElementProcessor.FindFilteredElement<PsiElement>(HeaderPathLiteralFilter)
    PsiTreeUtil.processElements(directive, cppProcessor)
    val cppChild = cppProcessor.foundElement ?: return

    // The keyword must match #include exactly, so #import is skipped, while the referenced name
    // compares case-insensitively, so <c++> also matches.
    if ((includeChild.text == "#include") && StringUtil.equalsIgnoreCase(directive.referenceText, "C++")) {
      doAnnotate(directive, includeChild, cppChild)
    }
  }

  /**
   * Each range is trimmed of whitespace and comments at its edges; if any trim leaves nothing, no
   * annotation is created.
   */
  private fun doAnnotate(directive: OCIncludeDirective, includeChild: PsiElement, cppChild: PsiElement) {
    val range: TextRange = OCElementsRange(directive, directive)
        .trim(OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET)
      ?.textRange ?: return
    val includeRange: TextRange = OCElementsRange(includeChild, includeChild)
        .trim(OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET)
      ?.textRange ?: return
    val cppRange: TextRange = OCElementsRange(cppChild, cppChild)
        .trim(OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET)
      ?.textRange ?: return

    val warningAnnotation = holder!!.createAnnotation(INCLUDE_CPP_HIGHLIGHT_SEVERITY, range, OCBundle.message("include.cpp.message"))
    registerQuickFix(warningAnnotation, OCNavigateIncludeCPP(directive))

    doColorText(includeRange, cppRange)
  }

  private fun doColorText(includeRange: TextRange, cppRange: TextRange) {
    // Coloring each character of the include keyword with its own rainbow color
    for (i in 0 until includeRange.length) {
      // This range is relative to includeRange, and cutOut shifts it to file offsets. For #include
      // at 10..18, i=0 gives 10..11 in red, and i=7 wraps to 7 % 7 = 0, red again.
      val rangeToHighlight = TextRange(i, i + 1)
      val annotation = holder!!.createInfoAnnotation(includeRange.cutOut(rangeToHighlight), "")
      val attributes = TextAttributes()
      attributes.foregroundColor = RAINBOW_COLORS[i % RAINBOW_COLORS.size]
      // Enforced attributes override the editor color scheme for this one character.
      annotation.enforcedTextAttributes = attributes
    }

    val annotation = holder!!.createInfoAnnotation(cppRange, "")
    val attributes = TextAttributes()
    attributes.foregroundColor = CPP_COLOR
    annotation.enforcedTextAttributes = attributes
  }
}

private val INCLUDE_CPP_HIGHLIGHT_SEVERITY = com.intellij.lang.annotation.HighlightSeverity.WEAK_WARNING
/**
 * Seven colors, cycled by character index in doColorText.
 */
private val RAINBOW_COLORS = listOf(java.awt.Color.RED, java.awt.Color.ORANGE, java.awt.Color.YELLOW, java.awt.Color.GREEN,
                                    java.awt.Color.CYAN, java.awt.Color.BLUE, java.awt.Color.MAGENTA)
private val CPP_COLOR = java.awt.Color(0x00, 0x59, 0x9C)
