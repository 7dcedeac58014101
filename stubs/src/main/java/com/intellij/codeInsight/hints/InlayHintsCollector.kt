// Stand-in for the host platform's InlayHintsCollector: visits the elements of a file and hands its inlays to the sink.
package com.intellij.codeInsight.hints

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

interface InlayHintsCollector {
  /** False stops the visit. */
  fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}
