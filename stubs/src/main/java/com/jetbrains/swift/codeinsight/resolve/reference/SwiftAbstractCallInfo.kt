// Stand-in for the Swift language engine's SwiftAbstractCallInfo: the base of call descriptions made without a call in code.
package com.jetbrains.swift.codeinsight.resolve.reference

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.light.LightElement

abstract class SwiftAbstractCallInfo : SwiftCallableReferenceInfo {
  companion object {
    /** The place a call with no element of its own is resolved from: an element of the project in no file. */
    fun genericNonStaticPlace(project: Project): PsiElement =
      object : LightElement(PsiManager.getInstance(project), Language.ANY) {
        override fun toString(): String = "generic non-static place"
      }
  }
}
