/*
 * Supplies the C++ language, the "cpp" extension and a C++ summary printer to the shared data-flow
 * debug tooling, while answering every function lookup negatively, so no IR declaration or
 * containing function is resolved for any offset. Statement ranges are the one computed result,
 * delegated to the C++ CFG picture generator with the same relations and project.
 */
package com.jetbrains.cidr.radler.inspections.dfa

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.attributes.DfaTuple
import com.intellij.rml.dfa.devtools.DfaDebugProvider
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.dfa.devtools.CppDFACfgPictureGenerator
import com.jetbrains.cidr.lang.dfa.devtools.CppSummaryPrinter

class RadDfaDebugProvider : DfaDebugProvider {
  override val language: OCLanguage = OCLanguage.getInstance()

  override val fileExtension: String = "cpp"

  override val summaryPrinter: CppSummaryPrinter = CppSummaryPrinter()

  /**
   * Always null, whatever the file or offset.
   */
  override fun getIrFunctionDecl(file: PsiFile, offset: Int): Nothing? {
    return null
  }

  override fun isFunction(file: PsiFile, offset: Int): Boolean {
    return false
  }

  override fun isContainingFunction(function: Attribute, file: PsiFile, offset: Int): Boolean {
    return false
  }

  override fun computeStatementRange(relations: Map<String, List<DfaTuple>>, project: Project): Map<Int, List<String>>? {
    return CppDFACfgPictureGenerator.computeStatementRange(relations, project)
  }
}
