/*
 * Resolves links clicked inside CIDR documentation by having DocumentationManager turn the URL
 * into a PSI element relative to the element the current page documents, then wrapping that
 * element with psiDocumentationTarget. Any failure along the way yields null.
 */
package com.jetbrains.cidr.lang.documentation

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.lang.documentation.DocumentationLinkHandler
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.lang.documentation.LinkResolveResult
import com.intellij.lang.documentation.psi.psiDocumentationTarget

class CidrDocumentationLinkHandler : DocumentationLinkHandler {
  private fun isLinkToCppReference(url: String) = url.startsWith("https") && url.endsWith("cppreference.com")

  override fun resolveLink(sourceTarget: DocumentationTarget, url: String): LinkResolveResult? {
    if (!CidrDocumentationProvider.isNewApi()) return null

    if (sourceTarget !is CidrDocumentationTarget) return null
    // Each click from a CidrDocumentationTarget is logged before resolution, so links that fail to
    // resolve are still counted. The flag records whether the URL starts with https and ends with
    // cppreference.com.
    CidrDocumentationUsageCollector.LINK_CLICKED.log(isLinkToCppReference(url))
    val project = sourceTarget.targetElement.project
    val linkTarget = DocumentationManager.getInstance(project)
      .getTargetElement(sourceTarget.targetElement, url) ?: return null
    val documentationTarget = psiDocumentationTarget(linkTarget, null)
    return LinkResolveResult.resolvedTarget(documentationTarget)
  }
}
