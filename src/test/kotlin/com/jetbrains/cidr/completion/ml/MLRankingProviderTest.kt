/*
 * Checks that the C++ and Objective-C completion ranking providers accept the C-family language
 * given by LanguageUtils and reject plain text. It also checks the Objective-C provider's
 * default-enabled flag and its settings name, and the shape of the C++ decorating policy.
 */
package com.jetbrains.cidr.completion.ml

import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.jetbrains.cidr.lang.LanguageUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MLRankingProviderTest {
  @Test
  fun providersAcceptOnlyTheCFamilyLanguage() {
    val cpp = CppMLRankingProvider()
    val oc = OCMLRankingProvider()
    // The language used as the C-family one is whatever LanguageUtils reports as configLanguage.
    val config = LanguageUtils.getInstance().configLanguage
    assertTrue(cpp.isLanguageSupported(config))
    assertTrue(oc.isLanguageSupported(config))
    assertFalse(cpp.isLanguageSupported(PlainTextLanguage.INSTANCE))
    assertFalse(oc.isLanguageSupported(PlainTextLanguage.INSTANCE))
    assertFalse(oc.isEnabledByDefault())
    assertEquals("C/C++", oc.displayNameInSettings)
    // The cast fails if the policy is not a composite; the composite must hold exactly two
    // policies.
    val policy = cpp.getDecoratingPolicy() as DecoratingItemsPolicy.Composite
    assertEquals(2, policy.policies.size)
  }
}
