/*
 * Checks that `SwiftCompilerSettings.parseVersionOutput` splits typical `swift -version` output
 * into a version and extra info, and falls back to the unknown version for unreadable text.
 */
package com.jetbrains.swift

import com.intellij.openapi.util.Version
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SwiftCompilerSettingsTest {
  @Test
  fun versionAndExtraInfoAreReadFromSwiftVersionOutput() {
    val output = "Apple Swift version 5.3.1 (swiftlang-1200.0.41 clang-1200.0.32.8)\nTarget: x86_64-apple-darwin19.6.0"
    // `5.3.1` becomes the version and the parenthesized group becomes the extra info; the
    // `Target:` line is not part of either.
    val result = SwiftCompilerSettings.parseVersionOutput(output)
    assertEquals(Version(5, 3, 1), result.first)
    assertEquals("(swiftlang-1200.0.41 clang-1200.0.32.8)", result.second)
  }

  @Test
  fun unreadableOutputGivesUnknownVersion() {
    // Only the version is checked for unreadable output.
    assertEquals(SwiftCompilerSettings.SWIFT_UNKNOWN_VERSION, SwiftCompilerSettings.parseVersionOutput("command not found").first)
  }
}
