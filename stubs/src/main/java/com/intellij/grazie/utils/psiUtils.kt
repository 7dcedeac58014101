// Stand-in for the host grammar checker's PSI helpers: neighbouring elements that belong to one text.
@file:JvmName("PsiUtilsKt")
package com.intellij.grazie.utils

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace

/** This element and its siblings on both sides that pass the filter, with only white space between them, in text order. */
fun PsiElement.getNotSoDistantSimilarSiblings(filter: (PsiElement) -> Boolean): List<PsiElement> {
  fun walk(next: (PsiElement) -> PsiElement?): List<PsiElement> {
    val found = ArrayList<PsiElement>()
    var current = next(this)
    while (current != null) {
      if (filter(current)) found.add(current) else if (current !is PsiWhiteSpace) break
      current = next(current)
    }
    return found
  }
  return walk { it.prevSibling }.asReversed() + this + walk { it.nextSibling }
}
