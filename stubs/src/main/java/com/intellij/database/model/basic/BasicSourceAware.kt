// Stand-in for the host database tool's BasicSourceAware: a model object with source text (a routine or script body).
package com.intellij.database.model.basic

interface BasicSourceAware {
  val sourceText: SourceText?

  class SourceText(val content: Content?) {
    class Content(val text: String?)
  }
}
