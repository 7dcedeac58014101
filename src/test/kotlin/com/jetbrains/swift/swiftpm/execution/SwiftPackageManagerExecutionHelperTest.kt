/*
 * Checks how guessSwiftPackageManagerVersion picks a manifest format from the first line of
 * Package.swift. The expected pairs are 5.2 to V5dot2, 5.7 to V5dot3, 4.0 to V4 and 4.2 to V4dot2.
 * A first line with no tools-version comment gives V3, and a file that does not exist gives
 * V5dot1.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.idea.startApplication
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest.Version
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SwiftPackageManagerExecutionHelperTest {
  @Test
  fun `the tools-version line of a manifest picks the manifest format`(@TempDir dir: File) {
    startApplication(emptyList())
    val helper = SwiftPackageManagerExecutionHelper.getInstance()
    // Each call rewrites the same Package.swift, with the given line first.
    fun versionOf(firstLine: String) =
      helper.guessSwiftPackageManagerVersion(File(dir, "Package.swift").apply { writeText("$firstLine\nimport PackageDescription\n") })

    assertEquals(Version.V5dot2, versionOf("// swift-tools-version:5.2"))
    assertEquals(Version.V5dot3, versionOf("// swift-tools-version:5.7"))
    assertEquals(Version.V4, versionOf("// swift-tools-version:4.0"))
    assertEquals(Version.V4dot2, versionOf("// swift-tools-version:4.2"))
    assertEquals(Version.V3, versionOf("import PackageDescription"))
    assertEquals(Version.V5dot1, helper.guessSwiftPackageManagerVersion(File(dir, "missing.swift")))
  }
}
