/*
 * Checks the argument list built by SourceKitSwitchBuilder.buildRaw. Plain switches pass through
 * first. The include path, framework path and bare macro take swiftc's own -I, -F and -D forms.
 * The quote include path and the macro with a value go to clang behind -Xcc, and the forced
 * include becomes -import-objc-header.
 */
package com.jetbrains.swift.compiler

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SourceKitSwitchBuilderTest {
  @Test
  fun `search paths and macros are given in swiftc form, clang-only switches through -Xcc`() {
    val switches = SourceKitSwitchBuilder()
      .withSwitches(listOf("-module-name", "App"))
      .withIncludePath("/inc")
      .withQuoteIncludePath("/hmap")
      .withFrameworkSearchPath("/fw")
      .withMacro("DEBUG")
      .withMacro("LEVEL", "2")
      .withForceInclude("/App-Bridging-Header.h")
      .buildRaw()
    assertEquals(listOf("-module-name", "App", "-I", "/inc", "-Xcc", "-iquote", "-Xcc", "/hmap", "-F", "/fw", "-DDEBUG",
                        "-Xcc", "-DLEVEL=2", "-import-objc-header", "/App-Bridging-Header.h"), switches)
  }
}
