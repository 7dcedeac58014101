/*
 * Gives the path of the xctest binary under the Xcode directory, or null when no regular file
 * exists there.
 */
package com.jetbrains.cidr.swiftpm.execution

import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.swift.swiftpm.execution.testing.xctest.XcodeXCTestBinaryPathProvider
import java.io.File

class AppCodeXCTestBinaryPathProvider : XcodeXCTestBinaryPathProvider {
  override val path: File? get() {
    val xcode = Xcode.getSubFile("usr/bin/xctest")
    return xcode.takeIf { it.isFile }
  }
}
