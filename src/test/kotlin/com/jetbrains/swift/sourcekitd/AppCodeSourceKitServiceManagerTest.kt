/*
 * Checks that SourceKitServiceManager.toolchainDir follows
 * SwiftCompilerSettings.swiftToolchainPath each time it is read. An existing folder comes back as
 * that File, while a path naming no folder, or no path at all, gives null.
 */
package com.jetbrains.swift.sourcekitd

import com.intellij.idea.startApplication
import com.jetbrains.swift.SwiftCompilerSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AppCodeSourceKitServiceManagerTest {
  @Test
  fun `SourceKit is taken from the toolchain folder chosen in the settings, and from none when that is no folder`(@TempDir dir: File) {
    startApplication(emptyList())
    val settings = SwiftCompilerSettings.getInstance()
    settings.swiftToolchainPath = dir.path
    assertEquals(dir, SourceKitServiceManager.getInstance().toolchainDir)

    // "missing" is never created, so this path names no folder.
    settings.swiftToolchainPath = File(dir, "missing").path
    assertNull(SourceKitServiceManager.getInstance().toolchainDir)
    settings.swiftToolchainPath = null
    assertNull(SourceKitServiceManager.getInstance().toolchainDir)
  }
}
