@file:JvmName("HelpComponentKt")

package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import javax.swing.JEditorPane

internal const val UTILITY_LRU_DEPTH = 10

internal val GDBSERVERS_PERSISTENCE_KEY: String = DebugTargetsEditor::class.qualifiedName + "#gdbservers"

// Escapes the help output and turns leading option names into links
fun helpToHtml(text: String): String {
  // "&" is escaped before "<" so the "&lt;" just produced is not escaped again.
  var processed = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .lines().joinToString("\n") {
      // Links a leading token starting with "-", up to whitespace, comma or "=", keeping a
      // trailing "=": "  --port=N x" links "--port=". Lines ending in "-" are skipped.
      it.replace(Regex("^(\\s*)(-[^\\s,=]+=?)(.*)(?<!-)\$"), "\$1<a href=\"\$2\">\$2</a>\$3")
    }
  return """<html><body><pre>$processed</pre></body></html>"""
}

internal fun isTextSelected(e: AnActionEvent): Boolean {
  val target = e.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) as? JEditorPane
  // Also true when the context has no editor pane.
  return (target == null || target.selectionStart != target.selectionEnd)
}
