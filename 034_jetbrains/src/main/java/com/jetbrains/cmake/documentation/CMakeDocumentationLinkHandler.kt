/*
 * Resolves links clicked inside CMake documentation. Only the three CMake target types are
 * handled, and each keeps its page provider on the target it creates. Web links get no resolution,
 * '#' links rebuild the same target with an anchor, and any other link opens a link target for
 * that URL. Every click is logged at debug level, and clicks on handled targets are also counted,
 * with true only for in-page anchors.
 */
package com.jetbrains.cmake.documentation

import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.jetbrains.cmake.CMakePsiLog

class CMakeDocumentationLinkHandler : DocumentationLinkHandler {

    override fun resolveLink(
        target: DocumentationTarget,
        url: String,
    ): LinkResolveResult? {
        if (CMakePsiLog.LOG.isDebugEnabled) {
            CMakePsiLog.LOG.debug("Documentation link clicked: $url")
        }

        // Any other target type is not handled here and gives null before any usage is counted.
        val pageProvider = when (target) {
            is CMakeElementDocumentationTarget -> target.pageProvider
            is CMakeLinkDocumentationTarget -> target.pageProvider
            is CMakeCompletionDocumentationTarget -> target.pageProvider
            else -> return null
        }

        // External web links return null, so this handler builds no target for them.
        if (url.startsWith("http") || url.startsWith("https")) {
            CMakeDocumentationUsageCollector.LINK_CLICKED.log(false)
            return null
        }
        else if (url.startsWith("#")) {
            CMakeDocumentationUsageCollector.LINK_CLICKED.log(true)

            // Strips the leading '#', e.g. "#options" gives anchor "options".
            val anchor = url.substring(1)

            return when (target) {
                is CMakeElementDocumentationTarget -> {
                    LinkResolveResult.resolvedTarget(CMakeElementDocumentationTarget(target.element, pageProvider, anchor))
                }
                is CMakeLinkDocumentationTarget -> {
                    LinkResolveResult.resolvedTarget(CMakeLinkDocumentationTarget(target.url, pageProvider, anchor))
                }
                else -> {
                    // Reaching here means the target is a completion target, because the type
                    // check above returned for every other type.
                    require(target is CMakeCompletionDocumentationTarget)
                    LinkResolveResult.resolvedTarget(CMakeCompletionDocumentationTarget(target.symbol, pageProvider, anchor))
                }
            }
        }
        else {
            CMakeDocumentationUsageCollector.LINK_CLICKED.log(false)
            // Any other link becomes a link target for that URL, starting with no anchor.
            return LinkResolveResult.resolvedTarget(CMakeLinkDocumentationTarget(url, pageProvider))
        }
    }
}
