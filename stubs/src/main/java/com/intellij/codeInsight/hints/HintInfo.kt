// Stand-in for the host platform's HintInfo: what an inlay parameter hint belongs to (a method call).
package com.intellij.codeInsight.hints

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

sealed class HintInfo {
  open class MethodInfo(val fullyQualifiedName: String, val paramNames: List<String>) : HintInfo() {
    /** The name after the last "." of the qualified name. */
    open fun getMethodName(): String = fullyQualifiedName.substringAfterLast('.')

    open fun isOwnedByPsiElement(elem: PsiElement, editor: Editor): Boolean = false
  }
}
