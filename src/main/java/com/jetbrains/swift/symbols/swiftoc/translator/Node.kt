/*
 * Contract for translator tree nodes: parent link, source element and generated code.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

interface Node {
    var parent: Node?
    val prototype: PsiElement?
    val code: String
    fun addCodeTo(builder: CodeBuilder)
}
