/*
 * Holds one lookup candidate: a symbol name, an optional container, its entity type and,
 * optionally, the PSI elements of its parameter types and its generic attribute names. The
 * constructor is private, so the companion factories are the only way to build one. They either
 * make a single candidate without a container, or make one candidate for each container name.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.intellij.psi.PsiElement
import com.intellij.util.SmartList
import com.jetbrains.cidr.documentation.search.LanguageEntityType
import kotlin.jvm.JvmStatic

/**
 * @param genericAttributeNames List containing generic attribute names of the given candidate.
 */
class XcodeDocumentationCandidateInfo private constructor(val name: String,
                                                          val containerName: String?,
                                                          val languageEntityType: LanguageEntityType,
                                                          val parameterTypePsiElements: List<PsiElement>? = null,
                                                          val genericAttributeNames: List<String>? = null) {
  companion object {

    @JvmStatic
    fun create(name: String, containerName: String?, docTokenType: LanguageEntityType): XcodeDocumentationCandidateInfo {
      // Leaves parameterTypePsiElements and genericAttributeNames null.
      return XcodeDocumentationCandidateInfo(name, containerName, docTokenType)
    }

    @JvmStatic
    fun candidateList(name: String, docTokenType: LanguageEntityType): List<XcodeDocumentationCandidateInfo> {
      // Gives a one-element list whose candidate has a null containerName.
      return SmartList(create(name, null, docTokenType))
    }

    @JvmStatic
    fun candidateList(name: String,
                      containerNames: Iterable<String>,
                      docTokenType: LanguageEntityType,
                      parameterTypeNames: List<PsiElement>?,
                      genericAttributeNames: List<String>?): List<XcodeDocumentationCandidateInfo> {
      // For containers ["A", "B"] this yields two candidates that differ only in containerName and
      // share the same list objects; an empty iterable yields an empty list.
      return containerNames.map { containerName ->
        XcodeDocumentationCandidateInfo(name, containerName, docTokenType, parameterTypeNames, genericAttributeNames)
      }
    }
  }
}
