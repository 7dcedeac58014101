// Stand-in for the host platform's PSI utility extensions (psiUtils.kt): the element type of a PSI element.
@file:JvmName("PsiUtilsKt")
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

val PsiElement?.elementType: IElementType?
  get() = this?.node?.elementType

/** The elements of type [T] below this one (this one not included), depth first. */
inline fun <reified T : PsiElement> PsiElement.descendantsOfType(): Sequence<T> =
  PsiTreeUtil.findChildrenOfType(this, T::class.java).asSequence()
