package com.jetbrains.cidr.documentation.search.candidates

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.documentation.search.SourceLanguage

/**
 * Implementations come from the search helper extensions; the first extension to return a
 * comparator is used.
 */
abstract class XcodeDocumentationTypesComparator {

  /**
   *
   * @param appCodePsiElement - the symbol about which user asked
   * @param xcodeDocumentationTypeText - the type, which was found in Xcode documentation
   * @param resolveTypes property indicating if we try to resolve appCodePsiElement
   * @return true if types are equal
   */
  abstract fun isTypesEqual(appCodePsiElement: PsiElement,
                            xcodeDocumentationTypeText: String,
                            xcodeDocumentationLanguage: SourceLanguage,
                            resolveTypes: Boolean): Boolean

}
