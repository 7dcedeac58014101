/*
 * Extension point through which contributors claim PsiFiles and report their OCLanguageKind. Both
 * static helpers scan the registered extensions and use the first one whose supports returns true.
 */
package com.jetbrains.cidr.lang

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

interface OCLanguageKindContributor {

  fun supports(file: PsiFile): Boolean
  fun getLanguageKind(file: PsiFile): OCLanguageKind

  companion object {
    private val EP_NAME = ExtensionPointName.create<OCLanguageKindContributor>("cidr.lang.languageKindContributor")

    @JvmStatic
    fun isSupported(file: PsiFile): Boolean {
      return EP_NAME.findFirstSafe { it.supports(file) } != null
    }

    @JvmStatic
    fun getSupportedLanguageKind(file: PsiFile): OCLanguageKind? {
      // Returns null when no extension supports the file.
      return EP_NAME.computeSafeIfAny {
        if (it.supports(file)) {
          return@computeSafeIfAny it.getLanguageKind(file)
        }
        null
      }
    }
  }
}
