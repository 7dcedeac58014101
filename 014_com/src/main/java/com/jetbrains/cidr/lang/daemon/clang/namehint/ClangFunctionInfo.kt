/*
 * Wraps a function's qualified name and parameter names as hint method info, reporting the
 * unqualified name and claiming every element.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.HintInfo.MethodInfo
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

class ClangFunctionInfo(fullyQualifiedName: String, paramNames: List<String>) :
  MethodInfo(fullyQualifiedName, paramNames) {

  override fun getMethodName(): String {
    // For "ns::foo" this yields "foo"; with no colon, -1 + 1 = 0 keeps the whole name.
    val start = this.fullyQualifiedName.lastIndexOf(":") + 1
    return this.fullyQualifiedName.substring(start)
  }

  override fun isOwnedByPsiElement(elem: PsiElement, editor: Editor) = true
}
