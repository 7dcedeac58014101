package com.jetbrains.cmake.documentation

import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.psi.SmartPsiElementPointer
import com.jetbrains.cmake.psi.CMakeElement

/** Finds the element again and rebuilds its target with the same page provider and anchor; null once the element is gone. */
class CMakeElementDocumentationTargetPointer(private val elementPointer: SmartPsiElementPointer<CMakeElement>,
                                             val pageProvider: CMakeDocumentationPageProvider,
                                             val anchor: String?) : Pointer<CMakeElementDocumentationTarget> {
  override fun dereference(): CMakeElementDocumentationTarget? =
    elementPointer.element?.let { CMakeElementDocumentationTarget(it, pageProvider, anchor) }
}

/**
 * A link of a documentation page, as "../command/if.html#not": the page is "if.html", its kind the one whose folder is
 * "command", and the anchor "not" unless another anchor is asked for.
 */
class CMakeLinkDocumentationTargetPointer(val url: String,
                                          val pageProvider: CMakeDocumentationPageProvider,
                                          customAnchor: String?) : Pointer<CMakeLinkDocumentationTarget> {
  private val path = url.substringBefore('#')

  val anchor: String? = customAnchor ?: url.substringAfter('#', "").ifEmpty { null }

  val page: String? = path.substringAfterLast('/').ifEmpty { null }

  val kind: DocumentationKind? = path.substringBeforeLast('/', "").substringAfterLast('/').let { folder ->
    CMakeBundledDocumentationProvider.getProvider()?.reversePath(folder)
  }

  override fun dereference(): CMakeLinkDocumentationTarget = CMakeLinkDocumentationTarget(url, pageProvider, anchor)
}

/** Finds the completion symbol again and rebuilds its target with the same page provider and anchor. */
class CMakeCompletionDocumentationTargetPointer(private val symbolPointer: Pointer<out Symbol>,
                                                val pageProvider: CMakeDocumentationPageProvider,
                                                val anchor: String?) : Pointer<CMakeCompletionDocumentationTarget> {
  override fun dereference(): CMakeCompletionDocumentationTarget? =
    symbolPointer.dereference()?.let { CMakeCompletionDocumentationTarget(it, pageProvider, anchor) }
}
