/*
 * Collects USR candidates for a PSI element from every provider registered under the extension
 * point; subclasses supply them through collectUsrInfos.
 */
package com.jetbrains.cidr.documentation.search.usrs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

abstract class XcodeDocumentationUsrProvider {
  companion object {
    private val EP = ExtensionPointName<XcodeDocumentationUsrProvider>("cidr.cocoa.documentation.search.usr.provider")

    @JvmStatic
    fun collectUsrList(psiElement: PsiElement): List<XcodeDocumentationUsrInfo> {
      // Concatenates each provider's list in extension order, giving an empty list when no
      // provider returns anything.
      return EP.extensionList.flatMap { it.collectUsrInfos(psiElement) }
    }
  }

  protected abstract fun collectUsrInfos(psiElement: PsiElement): List<XcodeDocumentationUsrInfo>
}
