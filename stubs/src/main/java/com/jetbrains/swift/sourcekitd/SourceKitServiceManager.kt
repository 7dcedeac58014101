// Stand-in for the Swift language engine's SourceKitServiceManager: the application service that loads SourceKit from the chosen Swift toolchain; the SourceKit library is not loaded here, so it hands out no service.
package com.jetbrains.swift.sourcekitd

import com.intellij.openapi.application.ApplicationManager
import java.io.File

abstract class SourceKitServiceManager {
  /** The toolchain whose SourceKit is loaded. */
  abstract val toolchainDir: File?

  /** The toolchain's library folder (usr/lib), where its Swift modules lie. */
  val toolchainLibPath: File?
    get() = toolchainDir?.let { File(it, "usr/lib") }

  /** The running SourceKit service; none without the engine. */
  val sourceKit: SourceKitService?
    get() = null

  companion object {
    @JvmStatic
    fun getInstance(): SourceKitServiceManager =
      ApplicationManager.getApplication().getService(SourceKitServiceManager::class.java)
  }
}
