/*
 * Marks a parameter clause as belonging to a closure, so ClosureSignature can find it by class.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ClosureParameterClause(prototype: PsiElement? = null) : ParameterClause(prototype)
