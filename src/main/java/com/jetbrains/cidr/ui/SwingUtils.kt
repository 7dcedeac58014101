/*
 * Escapes the text with HtmlChunk.text and wraps it in html tags for Swing.
 */
package com.jetbrains.cidr.ui

import com.intellij.openapi.util.text.HtmlChunk

fun sanitizeSwingHtml(text: String): String {
  return "<html>" + HtmlChunk.text(text) + "</html>"
}
