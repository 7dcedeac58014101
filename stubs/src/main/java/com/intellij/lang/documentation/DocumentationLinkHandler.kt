// Stand-in for the host platform's DocumentationLinkHandler: resolves a link clicked in documentation.
package com.intellij.lang.documentation

interface DocumentationLinkHandler {
  fun resolveLink(target: DocumentationTarget, url: String): LinkResolveResult? = null
}
