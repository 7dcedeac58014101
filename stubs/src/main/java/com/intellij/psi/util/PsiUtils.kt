// Stand-in for the host platform's PSI utility extensions (psiUtils.kt): the element type of a PSI element.
@file:JvmName("PsiUtilsKt")
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

val PsiElement?.elementType: IElementType?
  get() = this?.node?.elementType
