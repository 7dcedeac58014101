package com.jetbrains.swift.swiftpm.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.swift.SwiftCompilerSettings
import java.io.File

/**
 * Sets up the environment of the package manager's command lines: the configured toolchain's
 * tools come first on PATH, so that `swift build` and friends call the tools of that toolchain.
 */
object SwiftPackageManagerEnvironmentConfigurator {
  @JvmStatic
  fun configure(commandLine: GeneralCommandLine) {
    val toolchainDir = SwiftCompilerSettings.getInstance().swiftToolchainDir ?: return
    val binDir = File(toolchainDir, "usr/bin").absolutePath
    val path = commandLine.environment["PATH"] ?: System.getenv("PATH")
    commandLine.withEnvironment("PATH", if (path.isNullOrEmpty()) binDir else binDir + File.pathSeparator + path)
  }
}
