// Stand-in for the host platform's EditorComponentImpl: the Swing component of an editor, with its text.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

open class EditorComponentImpl(val editor: Editor) : JComponent() {
  val text: String get() = editor.document.text
}
