// Stand-in for the host platform's InlayProvider: a console filter result that adds an inlay after its text.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer

interface InlayProvider {
  fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer
}
