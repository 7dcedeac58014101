/*
 * Fallback layout for platforms without an implementation. It recognizes no directory and has no
 * default toolchain, logging a warning on every call. It rejects every toolchain with a
 * platform-not-supported message.
 */
package com.jetbrains.swift.swiftpm.toolchain

import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.swift.SwiftLanguageBundle
import java.io.File

internal object SwiftUnknownToolchainLayout : SwiftToolchainLayout {
  override fun isToolchainDir(dir: File): Boolean {
    return false
  }

  override fun getDefaultToolchainDir(): File? {
    OCLog.LOG.warn("Swift toolchain is not supported on current platform")
    return null
  }

  override fun isToolchainSupported(toolchainDir: File, errorMessages: MutableList<String>?): Boolean {
    errorMessages?.add(SwiftLanguageBundle.message("settings.swift.platformIsNotSupported"))
    return false
  }
}
