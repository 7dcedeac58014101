/*
 * Declares how the xctest binary location is exposed: a nullable File, obtained as an
 * application-level service.
 */
package com.jetbrains.swift.swiftpm.execution.testing.xctest

import com.intellij.openapi.application.ApplicationManager
import java.io.File

interface XcodeXCTestBinaryPathProvider {
  val path: File?

  companion object {
    // Returns whichever implementation is registered as the application service for this
    // interface.
    fun getInstance(): XcodeXCTestBinaryPathProvider = ApplicationManager.getApplication().getService(XcodeXCTestBinaryPathProvider::class.java)
  }
}
