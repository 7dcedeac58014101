/*
 * Supplies documentation for a CMake documentation link. The url, page provider and optional
 * anchor are held in one pointer, and every property reads through it. computeDocumentation gives
 * up at once when the pointer yields no page or kind. Otherwise it loads the page HTML
 * asynchronously, logs the view and scrolls to the anchor.
 */
package com.jetbrains.cmake.documentation

import com.intellij.lang.documentation.DocumentationResult
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.jetbrains.cmake.CMakePsiLog

class CMakeLinkDocumentationTarget(
  url: String,
  pageProvider: CMakeDocumentationPageProvider,
  customAnchor: String? = null
) : DocumentationTarget {

  private val pointer = CMakeLinkDocumentationTargetPointer(url, pageProvider, customAnchor)

  val url get() = pointer.url

  private val kind get() = pointer.kind

  private val page get() = pointer.page

  private val anchor get() = pointer.anchor

  val pageProvider get() = pointer.pageProvider

  override fun createPointer(): Pointer<out DocumentationTarget> = pointer

  override fun computeDocumentation(): DocumentationResult? {
    if (page == null || kind == null) return null
    return DocumentationResult.asyncDocumentation {
      // A null page from the provider ends the async block with no result, so nothing is logged as
      // shown.
      val html = pageProvider.getDocumentationPage(page!!, kind!!) ?: return@asyncDocumentation null
      if (CMakePsiLog.LOG.isDebugEnabled) CMakePsiLog.LOG.debug("Showing documentation for url: $url, anchor: $anchor, page: $page, kind: $kind")
      // Records the kind and whether an anchor was present.
      CMakeDocumentationUsageCollector.SHOWN.log(kind!!, anchor != null)
      DocumentationResult.documentation(html).anchor(anchor)
    }
  }

  override fun presentation(): TargetPresentation =
    TargetPresentation.builder(page?.removeSuffix(".html") ?: "").presentation()

}
