package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * A transfer of control Swift has no form for (such as `goto`); its keyword is written as given.
 */
class ControlTransferStatement(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype), Statement
