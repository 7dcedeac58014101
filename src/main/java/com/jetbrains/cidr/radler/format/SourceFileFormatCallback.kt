package com.jetbrains.cidr.radler.format

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document

/**
 * Puts the backend's formatted text into the document, in a write action, when it differs.
 */
class SourceFileFormatCallback(private val document: Document) : (String) -> Unit {
  override fun invoke(formatted: String) {
    if (formatted == document.text) return
    ApplicationManager.getApplication().runWriteAction(Runnable { document.setText(formatted) })
  }
}
