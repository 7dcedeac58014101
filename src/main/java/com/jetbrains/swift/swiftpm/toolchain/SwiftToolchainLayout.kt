/*
 * Describes where a Swift toolchain lives on the current platform. getInstance returns the
 * registered application service, or SwiftUnknownToolchainLayout when none is registered. The
 * default support check accepts a directory only if the implementation recognizes it and a Swift
 * version can be read from it. Otherwise it appends a localized error to the list, when one is
 * given.
 */
package com.jetbrains.swift.swiftpm.toolchain

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.SwiftLanguageBundle
import java.io.File

interface SwiftToolchainLayout {
  companion object {
    const val TOOLCHAIN_PATH_ENV_VAR = "SWIFT_TOOLCHAIN_PATH"
    /**
     * Read once when the companion initializes. It is null when the variable is unset, so the
     * default directory is then null too.
     */
    val TOOLCHAIN_PATH: String? = System.getenv(TOOLCHAIN_PATH_ENV_VAR)

    @JvmStatic
    fun getInstance(): SwiftToolchainLayout {
      return ApplicationManager.getApplication().getService(SwiftToolchainLayout::class.java) ?: SwiftUnknownToolchainLayout
    }
  }

  fun isToolchainDir(dir: File): Boolean

  fun getDefaultToolchainDir(): File? {
    return TOOLCHAIN_PATH?.let { File(it) }
  }

  fun isToolchainSupported(toolchainDir: File, errorMessages: MutableList<String>?): Boolean {
    if (isToolchainDir(toolchainDir) && SwiftCompilerSettings.getSwiftVersionOrNull(toolchainDir) != null) return true
    errorMessages?.add(SwiftLanguageBundle.message("settings.swift.toolchain.path.invalid"))
    return false
  }
}
