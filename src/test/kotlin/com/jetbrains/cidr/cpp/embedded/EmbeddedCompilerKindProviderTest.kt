/*
 * Checks that the embedded provider offers the IAR compiler kind alone, that it maps a CMake
 * compiler id to that kind's shared instance, and that the IAR kind detects C++ from its switches.
 */
package com.jetbrains.cidr.cpp.embedded

import com.jetbrains.cidr.cpp.embedded.iar.IarCompilerKind
import com.jetbrains.cidr.lang.CLanguageKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class EmbeddedCompilerKindProviderTest {
  @Test
  fun theIarKindIsKnownByItsCMakeIdAndReadsItsCppSwitches() {
    val provider = EmbeddedCompilerKindProvider()
    assertEquals(listOf("IAR"), provider.getCompilerKinds().map { it.displayName })
    // The id "iar" gives the very same instance, not a copy; another compiler's id and a null id
    // both give null.
    assertSame(IarCompilerKind.INSTANCE, provider.compilerByCmakeId("iar"))
    assertNull(provider.compilerByCmakeId("GNU"))
    assertNull(provider.compilerByCmakeId(null))

    // The C++ switch is found among unrelated arguments; without it no language is chosen.
    assertEquals(CLanguageKind.CPP, IarCompilerKind.INSTANCE.resolveLanguage(listOf("-I", "inc", "--ec++")))
    assertNull(IarCompilerKind.INSTANCE.resolveLanguage(listOf("-DNDEBUG")))
  }
}
