package com.jetbrains.cidr.lang.generate.actions

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.symbols.OCSymbol

/**
 * What a C++ generate action works on: the class it generates for, the element where it was
 * invoked, and the members it may offer.
 */
abstract class OCCppActionContext<P : OCSymbol, M : OCSymbol>(val parent: P, val context: PsiElement) {
  abstract val memberCandidates: Collection<M>
}
