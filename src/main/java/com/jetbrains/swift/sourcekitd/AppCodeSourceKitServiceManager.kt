/*
 * Gives SourceKit the toolchain directory from AppCode's Swift compiler settings. It returns null
 * when no path is set, when the path is not a directory, or when checking throws a
 * SecurityException, which is logged as a warning.
 */
package com.jetbrains.swift.sourcekitd

import com.jetbrains.cidr.xcode.XCLog
import com.jetbrains.swift.AppCodeSwiftCompilerSettings
import java.io.File

class AppCodeSourceKitServiceManager : SourceKitServiceManager() {
  override val toolchainDir: File?
    get() {
      return try {
        val path =
          (AppCodeSwiftCompilerSettings.getInstance() as AppCodeSwiftCompilerSettings).swiftToolchainPath
        path?.let { File(it).takeIf { it.isDirectory } }
      }
      catch (e: SecurityException) {
        XCLog.LOG.warn(e)
        null
      }
    }
}
