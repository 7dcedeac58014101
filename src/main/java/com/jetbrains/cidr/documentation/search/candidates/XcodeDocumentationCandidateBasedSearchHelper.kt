/*
 * Queries every helper registered under the extension point, in extension list order, and returns
 * the first non-null platform name or types comparator.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

interface XcodeDocumentationCandidateBasedSearchHelper {

  val typesComparator: XcodeDocumentationTypesComparator?

  fun getPlatformName(psiElement: PsiElement): String?

  companion object {
    private val EP = ExtensionPointName<XcodeDocumentationCandidateBasedSearchHelper>("cidr.cocoa.documentation.search.candidates.helper")

    // The list is read again on each access, so extensions registered later are included.
    private val instances: Sequence<XcodeDocumentationCandidateBasedSearchHelper>
      get() = EP.extensionList.asSequence()


    fun getPlatformName(psiElement: PsiElement): String? {
      // The sequence is lazy, so helpers after the first non-null answer are not asked.
      return instances.mapNotNull {
        it.getPlatformName(psiElement)
      }.firstOrNull()
    }

    fun findTypesComparator(): XcodeDocumentationTypesComparator? = instances.mapNotNull { it.typesComparator }.firstOrNull()
  }
}
