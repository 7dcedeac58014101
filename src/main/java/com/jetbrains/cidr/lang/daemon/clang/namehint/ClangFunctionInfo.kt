/*
 * Describes a clang function for hint settings by its qualified name and parameter names, and
 * counts every element as its owner.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

class ClangFunctionInfo(fullyQualifiedName: String, paramNames: List<String>) :
  HintInfo.MethodInfo(fullyQualifiedName, paramNames) {

  // The part of the qualified name after the last ':'
  override fun getMethodName(): String {
    // "ns::f" gives "f"; a name with no ':' stays whole, since lastIndexOf returns -1.
    return this.fullyQualifiedName.let { name -> name.substring(name.lastIndexOf(":") + 1) }
  }

  override fun isOwnedByPsiElement(elem: PsiElement, editor: Editor): Boolean {
    return true
  }
}
