// Stand-in for the host platform's range helpers: the text range of a range marker while it is valid, the start offset of an element.
package com.intellij.refactoring.suggested

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange

val RangeMarker.range: TextRange?
  get() = if (isValid) TextRange(startOffset, endOffset) else null

val com.intellij.psi.PsiElement.startOffset: Int
  get() = textRange.startOffset
