/*
 * Locates the xctest binary by asking xcrun for it. The lookup runs only on macOS when a Swift
 * toolchain is configured, and null is returned in every other case.
 */
package com.jetbrains.swift.swiftpm.execution.testing.xctest

import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionHelper
import java.io.File

class DefaultXcodeXCTestBinaryPathProvider: XcodeXCTestBinaryPathProvider {
  /**
   * Computed once at construction, so later toolchain changes are not reflected in this instance.
   */
  override val path: File? = computeDefaultXCTestBinary()

  private fun computeDefaultXCTestBinary(): File? {
    if (SystemInfo.isMac) {
      val toolchain = SwiftCompilerSettings.getInstance()
      // Without a configured toolchain no xcrun call is made and the result falls through to null.
      if (toolchain.isToolchainConfigured) {
        return try {
          val xcrunCmd = SwiftPackageManagerExecutionHelper.xcrunCommandLine("--find", "xctest")
          // The xcrun process is given a 3000 ms timeout.
          val xcrunOutput = ExecUtil.execAndGetOutput(xcrunCmd, 3000)
          // A nonzero exit code is logged as a warning with stderr, and the result is null.
          return if (xcrunOutput.exitCode != 0) {
            SwiftPackageManagerLog.LOG.warn("xcrun returned with exit code ${xcrunOutput.exitCode} and stderr ${xcrunOutput.stderr}")
            null
          } else {
            // Only the first stdout line is used, and it is kept only if it names an existing
            // regular file. An empty output or a non-file path is warned about and gives null.
            xcrunOutput.stdoutLines.firstOrNull()?.let {
              val result = File(it)
              result.takeIf { file -> file.isFile }
            }.also {
              if (it == null) {
                SwiftPackageManagerLog.LOG.warn("Failed to find xctest, invalid path:'${xcrunOutput.stdoutLines.firstOrNull()}'")
              }
            }
          }
        } catch (e: SwiftPackageManagerExecutionHelper.ExternalExecutionException) {
          // A failure to build or run the xcrun command is logged as an error and gives null.
          SwiftPackageManagerLog.LOG.error("Failed to obtain xctest binary from Xcode", e)
          null
        }
      }
    }
    return null
  }
}
