package com.jetbrains.cidr.lang.generate

import com.intellij.psi.PsiFile

object OCGenerateUtil {
  /** Generated text and the place it replaces. */
  data class Replacement(val position: OCCaretLocation, val text: String)

  /** The files the replacements write to, each once. */
  @JvmStatic
  fun getAffectedFiles(replacements: List<Replacement>): List<PsiFile> = replacements.map { it.position.file }.distinct()
}
