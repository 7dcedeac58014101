/*
 * Mac toolchain layout. A directory counts as a toolchain when it contains
 * usr/lib/sourcekitd.framework.
 */
package com.jetbrains.swift.swiftpm.toolchain

import java.io.File

class SwiftMacToolchainLayout : SwiftToolchainLayout {
  /**
   * Resolved once at construction. The SWIFT_TOOLCHAIN_PATH value wins when set; otherwise the
   * standard Xcode default toolchain path is used, so this is never null.
   */
  private val defaultToolchainDir: File = super.getDefaultToolchainDir()
                                          ?: File("/Applications/Xcode.app/Contents/Developer/Toolchains/XcodeDefault.xctoolchain")

  override fun isToolchainDir(dir: File): Boolean {
    return dir.resolve("usr/lib/sourcekitd.framework").exists()
  }

  override fun getDefaultToolchainDir(): File {
    return defaultToolchainDir
  }

  /**
   * Passing through unchanged keeps the interface rule: the framework check and a readable Swift
   * version are both required.
   */
  override fun isToolchainSupported(toolchainDir: File, errorMessages: MutableList<String>?): Boolean {
    return super.isToolchainSupported(toolchainDir, errorMessages)
  }
}
