package com.jetbrains.cidr.lang

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Locale

class OCFileTypeHelpersTest {
  @Test
  fun extensionsGiveLanguageAndHeaderWithCaseSensitiveUppercaseEntries() {
    // uppercase .C/.H are C++, lowercase .c/.h are C; other extensions match in any case
    assertEquals(CLanguageKind.C, OCFileTypeHelpers.getLanguageKind("main.c"))
    assertEquals(CLanguageKind.CPP, OCFileTypeHelpers.getLanguageKind("main.C"))
    assertEquals(CLanguageKind.CPP, OCFileTypeHelpers.getLanguageKind("main.CPP"))
    assertTrue(OCFileTypeHelpers.isHeaderFile("a.H") && OCFileTypeHelpers.isCppFile("a.H"))
    // A name with no extension, such as vector, counts as a header.
    assertTrue(OCFileTypeHelpers.isHeaderFile("vector"))
    // .h is C but ambiguous: the strict kind does not name it
    assertEquals(CLanguageKind.C, OCFileTypeHelpers.getLanguageKind("a.h"))
    // The strict lookup gives null for .h, although the plain lookup gives C.
    assertNull(OCFileTypeHelpers.getLanguageKindStrict("a.h"))
    assertTrue(OCFileTypeHelpers.isSourceFile("k.cu") && OCFileTypeHelpers.isCudaFile("k.cu"))
    assertFalse(OCFileTypeHelpers.isKnownFileType("script.py"))
    assertTrue(OCFileTypeHelpers.isModuleFile("m.IXX"))
    // The header set holds hpp but not the source extension cpp.
    assertTrue("hpp" in OCFileTypeHelpers.headerExtensions() && "cpp" !in OCFileTypeHelpers.headerExtensions())
  }

  @Test
  fun uppercaseExtensionsMatchUnderATurkishDefaultLocale() {
    // The default locale is JVM-wide, so it is saved here and restored in finally.
    val saved = Locale.getDefault()
    Locale.setDefault(Locale.forLanguageTag("tr-TR"))
    try {
      assertTrue(OCFileTypeHelpers.isHeaderFile("a.INL"))
      // II contains I, the letter whose case mapping differs under the Turkish locale.
      assertEquals(CLanguageKind.CPP, OCFileTypeHelpers.getLanguageKind("x.II"))
    }
    finally {
      Locale.setDefault(saved)
    }
  }
}
