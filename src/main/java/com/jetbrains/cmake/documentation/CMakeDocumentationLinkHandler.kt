/*
 * Resolves links clicked inside CMake documentation shown for element, link or completion targets.
 * Web urls return null and are not handled here. Same-page # links rebuild the current target type
 * with the anchor. Every other url becomes a link target on the same page provider. Each handled
 * branch logs a usage event, passing true only for anchors.
 */
package com.jetbrains.cmake.documentation

import com.intellij.lang.documentation.DocumentationLinkHandler
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.lang.documentation.LinkResolveResult
import com.intellij.lang.documentation.LinkResolveResult.Companion.resolvedTarget
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.cmake.CMakePsiLog.LOG

class CMakeDocumentationLinkHandler : DocumentationLinkHandler {
  override fun resolveLink(target: DocumentationTarget, url: String): LinkResolveResult? {
    LOG.debug {
      "Documentation link clicked: $url"
    }

    // For any other target type the method returns before logging a usage event.
    val pageProvider = when (target) {
      is CMakeElementDocumentationTarget -> target.pageProvider
      is CMakeLinkDocumentationTarget -> target.pageProvider
      is CMakeCompletionDocumentationTarget -> target.pageProvider
      else -> return null
    }

    // Urls that begin with http, which covers https too, are left unresolved here.
    if (url.startsWith("http") || url.startsWith("https")) {
      CMakeDocumentationUsageCollector.LINK_CLICKED.log(false)
      return null
    }
    else if (url.startsWith("#")) {
      CMakeDocumentationUsageCollector.LINK_CLICKED.log(true)

      // Example: "#usage" gives the anchor "usage".
      val anchor = url.substring(1)

      // The new target keeps the original element, url or symbol and the page provider, so only
      // the anchor differs.
      return when (target) {
        is CMakeElementDocumentationTarget -> resolvedTarget(CMakeElementDocumentationTarget(target.element, pageProvider, anchor))
        is CMakeLinkDocumentationTarget -> resolvedTarget(CMakeLinkDocumentationTarget(target.url, pageProvider, anchor))
        is CMakeCompletionDocumentationTarget -> resolvedTarget(CMakeCompletionDocumentationTarget(target.symbol, pageProvider, anchor))
        else -> throw IllegalArgumentException("Failed requirement.")
      }
    }

    CMakeDocumentationUsageCollector.LINK_CLICKED.log(false)
    // Any remaining url is resolved as a link target without an anchor, using the same page
    // provider.
    return resolvedTarget(CMakeLinkDocumentationTarget(url, pageProvider))
  }
}
