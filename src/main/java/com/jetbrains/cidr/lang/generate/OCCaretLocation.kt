package com.jetbrains.cidr.lang.generate

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * A place in a file where generated code goes: the range it replaces, empty for an insertion point.
 */
class OCCaretLocation(val file: PsiFile, val range: TextRange) {
  val project: Project
    get() = file.project

  companion object {
    /** With no caret to go by, generated code is appended at the end of the file. */
    @JvmStatic
    fun byFile(file: PsiFile): OCCaretLocation {
      val end = file.textLength
      return OCCaretLocation(file, TextRange(end, end))
    }
  }
}
