/*
 * Builds the evaluated-expression section of quick documentation when clangd is enabled. It asks
 * the clangd language service for hover info at the element's offset and, if the quick-doc
 * collection setting allows it, loads data-flow values for the element's range. Both results go to
 * formatHoverInfo, which renders whichever of the two is present.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.documentation

import com.intellij.openapi.components.service
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo
import com.jetbrains.cidr.lang.dfa.contextSensitive.OCSourceGliderService
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFAAggregationValue
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDfaResultProvider
import com.jetbrains.cidr.lang.documentation.CidrDocumentationProvider

class ClangDocumentationProvider : CidrDocumentationProvider() {

  /**
   * Re-read on every call, so a change to the quick-doc collection setting applies without
   * recreating the provider.
   */
  private val isDfaDocEnabled: Boolean get() = OCSourceGliderService.isCollectResultForQuickDoc()

  override fun getEvaluatedExpressionInfo(element: PsiElement): String? {
    val project = element.project

    // Without clangd there is no hover source, so the section is omitted entirely, even if DFA
    // values exist.
    if (!ClangUtils.isClangdOn(project)) return null
    val service = ClangLanguageServiceProvider.getIfStarted(project)
    val file = element.containingFile.virtualFile ?: return null

    val info = Ref.create<ClionHoverInfo>()
    // The callback blocks on the request's result and stores it in the ref, which is read below.
    service.getHoverInfo(file, element.textOffset) { info.set(it.waitForResult()) }
    val possibleValuesDFA = getValuesFromDFA(element)

    // Null only when both sources produced nothing; otherwise the formatter handles either one
    // being null.
    return if (info.get() == null && possibleValuesDFA == null) null else formatHoverInfo(info.get(), possibleValuesDFA)
  }

  private fun getValuesFromDFA(element: PsiElement): OCDFAAggregationValue? {
    if (!isDfaDocEnabled) return null

    return service<OCDfaResultProvider>().loadValues(element.textRange, element.containingFile)
  }
}
