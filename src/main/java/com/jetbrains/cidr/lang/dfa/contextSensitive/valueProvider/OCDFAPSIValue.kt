/*
 * Wraps a PSI element that locatePsiElement finds from a reference string, using the file's
 * project and the URL converter.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.locatePsiElement
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter

class OCDFAPSIValue(val psi: PsiElement) : OCDFAMemoryValue {
  /**
   * This is a getter, so the element's current text is reread on each access.
   */
  override val representation: String get() = psi.text

  companion object {
    fun parseOrNull(value: String, file: PsiFile, urlConverter: ClangUrlConverter): OCDFAPSIValue? {
      // Returns null when no element can be located.
      locatePsiElement(value, file.project, urlConverter)?.let { return OCDFAPSIValue(it) }
      return null
    }
  }
}
