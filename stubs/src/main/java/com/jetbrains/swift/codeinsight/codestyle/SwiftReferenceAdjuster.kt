// Stand-in for the Swift language engine's SwiftReferenceAdjuster: shortens qualified references in Swift code.
package com.jetbrains.swift.codeinsight.codestyle

import com.intellij.psi.PsiElement

object SwiftReferenceAdjuster {
  /** Needs the Swift resolve engine to know which qualifiers can go; the code is left as it is. */
  @JvmStatic
  fun shortenReferences(element: PsiElement) {
  }
}
