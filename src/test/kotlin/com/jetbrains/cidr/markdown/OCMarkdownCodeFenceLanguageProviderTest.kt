/*
 * Checks OCMarkdownCodeFenceLanguageProvider. Info strings are matched whole and ignoring case to
 * OCLanguage, and completion offers c, c++ and objective-c++ in that order.
 */
package com.jetbrains.cidr.markdown

import com.intellij.codeInsight.completion.CompletionParameters
import com.jetbrains.cidr.lang.OCLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class OCMarkdownCodeFenceLanguageProviderTest {
  private val provider = OCMarkdownCodeFenceLanguageProvider()

  @Test
  fun infoStringsMatchWholeAndIgnoringCase() {
    assertSame(OCLanguage.getInstance(), provider.getLanguageByInfoString("CPP"))
    assertSame(OCLanguage.getInstance(), provider.getLanguageByInfoString("Objective-C++"))
    // An info string with more words after the language does not match.
    assertNull(provider.getLanguageByInfoString("cpp linenums"))
    // An empty info string also gets null.
    assertNull(provider.getLanguageByInfoString(""))
  }

  @Test
  fun completionOffersThreeCanonicalSpellings() {
    // The parameters object is built with no arguments, and only the lookup strings are compared.
    val variants = provider.getCompletionVariantsForInfoString(CompletionParameters())
    assertEquals(listOf("c", "c++", "objective-c++"), variants.map { it.lookupString })
  }
}
