/*
 * Checks two editing rules for strings files. The formatter is refused for binary strings files
 * but allowed for text ones, and renaming a localized string accepts any non-empty text, including
 * placeholders and punctuation.
 */
package com.jetbrains.cidr.strings

import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiElementBase
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class OCStringsEditingRulesTest {
  /**
   * Element whose containing file is a proxy that answers getFileType with the given type and
   * returns null for every other method.
   */
  private fun elementIn(type: com.intellij.openapi.fileTypes.FileType) = object : PsiElementBase() {
    override fun getContainingFile(): PsiFile = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, method, _ ->
      if (method.name == "getFileType") type else null
    } as PsiFile
  }

  @Test
  fun binaryStringsFilesAreNeverReformatted() {
    assertFalse(OCStringsFormattingRestriction().isFormatterAllowed(elementIn(OCStringsBinaryFileType)))
    assertTrue(OCStringsFormattingRestriction().isFormatterAllowed(elementIn(OCStringsFileType.INSTANCE)))
  }

  @Test
  fun aLocalizedStringTakesAnyNonEmptyName() {
    val validator = OCLocalizedStringRenameInputValidator()
    assertTrue(validator.isInputValid("Hello, %@!", null, null))
    assertFalse(validator.isInputValid("", null, null))
  }
}
