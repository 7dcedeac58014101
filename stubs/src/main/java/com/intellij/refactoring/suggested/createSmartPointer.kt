// Stand-in for the host platform's createSmartPointer: a pointer that keeps the element it is given.
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> {
  val element = this
  return object : SmartPsiElementPointer<E> {
    override fun getElement(): E = element
  }
}
