/*
 * Blocks the formatter in files of the binary strings type. An element without a containing file
 * stays formattable.
 */
package com.jetbrains.cidr.strings

import com.intellij.lang.LanguageFormattingRestriction
import com.intellij.psi.PsiElement

class OCStringsFormattingRestriction : LanguageFormattingRestriction {
  override fun isFormatterAllowed(context: PsiElement): Boolean {
    return context.containingFile?.fileType != OCStringsBinaryFileType
  }
}
