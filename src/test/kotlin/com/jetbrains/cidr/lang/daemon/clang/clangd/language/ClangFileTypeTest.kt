/*
 * Checks that the default extension of the Clang file type follows the idea.platform.prefix system
 * property.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.language

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClangFileTypeTest {
  /**
   * Sets or clears the property for the block and restores the earlier value, or its absence, in
   * finally, so no other test sees the change.
   */
  private fun <T> withPlatform(prefix: String?, block: () -> T): T {
    val old = System.getProperty("idea.platform.prefix")
    if (prefix == null) System.clearProperty("idea.platform.prefix") else System.setProperty("idea.platform.prefix", prefix)
    try {
      return block()
    }
    finally {
      if (old == null) System.clearProperty("idea.platform.prefix") else System.setProperty("idea.platform.prefix", old)
    }
  }

  @Test
  fun `default extension is Objective-C with AppCode and C++ otherwise`() {
    assertEquals("m", withPlatform("AppCode") { ClangFileType.INSTANCE.defaultExtension })
    assertEquals("cpp", withPlatform("CLion") { ClangFileType.INSTANCE.defaultExtension })
  }
}
