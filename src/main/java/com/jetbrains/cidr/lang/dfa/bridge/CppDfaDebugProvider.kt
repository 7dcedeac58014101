/*
 * Connects C/C++ code to the dataflow debug tooling. It reports the language, the cpp extension
 * and one reused summary printer, and it answers location queries by finding the
 * OCFunctionDefinition that encloses an offset. Statement ranges come from
 * CppDFACfgPictureGenerator.
 */
package com.jetbrains.cidr.lang.dfa.bridge

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.attributes.DfaTuple
import com.intellij.rml.dfa.devtools.DfaDebugProvider
import com.intellij.rml.dfa.devtools.DfaLocationsProvider
import com.intellij.rml.dfa.rml.isGlobalFunction
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.dfa.devtools.CppDFACfgPictureGenerator
import com.jetbrains.cidr.lang.dfa.devtools.CppSummaryPrinter
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition

class CppDfaDebugProvider : DfaDebugProvider {

  private val summaryPrinter = CppSummaryPrinter()

  override fun getLanguage(): OCLanguage = OCLanguage.getInstance()
  override fun getFileExtension() = "cpp"
  override fun getSummaryPrinter() = summaryPrinter


  /**
   * Always returns null, so no IR function declaration is offered for any offset.
   */
  override fun getIrFunctionDecl(file: PsiFile, offset: Int): Nothing? {
    return null
  }

  /**
   * The false argument lets the element at the offset itself match. A null element, such as one
   * from an offset past the text, yields false.
   */
  override fun isFunction(file: PsiFile, offset: Int): Boolean =
    PsiTreeUtil.getParentOfType(file.findElementAt(offset), OCFunctionDefinition::class.java, false) != null

  override fun isContainingFunction(function: Attribute, file: PsiFile, offset: Int): Boolean {
    val locationsProvider = DfaLocationsProvider.getInstance(file.project)
    val loc = locationsProvider.getLocation(function)

    val input = PsiTreeUtil.getParentOfType(file.findElementAt(offset), OCFunctionDefinition::class.java, false)

    // A global function matches only an offset outside every definition. Any other function
    // matches when its recorded start offset lies inside the enclosing definition's text range, so
    // a function with no recorded location never matches.
    return (isGlobalFunction(function) && input == null) ||
        (loc != null && input != null && input.textRange.containsOffset(loc.offset1))
  }

  override fun computeStatementRange(relations: Map<String, List<DfaTuple>>,
                                     project: Project): Map<Int, List<String>>? =
    CppDFACfgPictureGenerator.computeStatementRange(relations, project)

}
