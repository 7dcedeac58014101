/*
 * A leaf node that holds the break keyword's text and can be used wherever a Statement is
 * expected.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class BreakStatement(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype), Statement
