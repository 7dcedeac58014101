// Stand-in for the host platform's DocumentationContent: the HTML of a documentation page.
package com.intellij.lang.documentation

interface DocumentationContent {
  val html: String

  companion object {
    @JvmStatic
    fun content(html: String): DocumentationContent = object : DocumentationContent {
      override val html: String = html
    }
  }
}
