// Stand-in for the host platform's DocumentationResult: documentation at once, or computed later, with updates.
package com.intellij.lang.documentation

import java.util.function.Consumer

sealed interface DocumentationResult {
  /** Documentation ready to show, with the updaters that may replace its content later. */
  class Documentation internal constructor(
    val content: DocumentationContent,
    val updaters: List<Consumer<in Consumer<in DocumentationContent>>> = emptyList()
  ) : DocumentationResult {
    fun updates(updater: Consumer<in Consumer<in DocumentationContent>>): Documentation =
      Documentation(content, updaters + updater)

    /** The section of the page the documentation opens at. */
    var anchor: String? = null
      private set

    fun anchor(anchor: String?): Documentation = Documentation(content, updaters).also { it.anchor = anchor }
  }

  /** Documentation computed by [supplier] when it is asked for. */
  class Async internal constructor(val supplier: suspend () -> DocumentationResult?) : DocumentationResult

  companion object {
    @JvmStatic
    fun documentation(content: DocumentationContent): Documentation = Documentation(content)

    @JvmStatic
    fun documentation(html: String): Documentation = Documentation(DocumentationContent.content(html))

    @JvmStatic
    fun asyncDocumentation(supplier: suspend () -> DocumentationResult?): DocumentationResult = Async(supplier)
  }
}
