package com.jetbrains.cidr.cpp.toolchains

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Ninja is told by its executable name, with or without an extension, under its alternative names too. */
class NinjaTest {
  @Test
  fun recognisesNinjaExecutableNames() {
    assertTrue(Ninja.isNinjaExecutableName("/usr/bin/ninja"))
    assertTrue(Ninja.isNinjaExecutableName("C:/tools/ninja.exe"))
    assertTrue(Ninja.isNinjaExecutableName("/opt/bin/ninja-build"))
    assertTrue(Ninja.isNinjaExecutableName("samu"))
    assertFalse(Ninja.isNinjaExecutableName("/usr/bin/make"))
    assertFalse(Ninja.isNinjaExecutableName("/usr/bin/ninja2"))
  }
}
