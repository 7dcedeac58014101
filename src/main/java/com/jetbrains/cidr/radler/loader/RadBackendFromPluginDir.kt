package com.jetbrains.cidr.radler.loader

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.radler.util.getRadlerDotFilesPath
import com.jetbrains.rider.RiderApplicationPreloadListener
import com.jetbrains.rider.RiderEnvironment
import java.nio.file.Files
import java.nio.file.Path

class RadBackendFromPluginDir : RiderApplicationPreloadListener {
  private val logger: Logger = Logger.getInstance(RadBackendFromPluginDir::class.java)

  override fun beforeRiderLoaded(application: Application, configPath: Path) {
    // An explicitly set host binary location wins, and the bundled binaries are then neither
    // touched nor used.
    if (System.getenv().containsKey("RESHARPER_HOST_BIN")) return

    val radlerDotFilesPath = getRadlerDotFilesPath()

    if (radlerDotFilesPath == null) return
    if (!Files.isDirectory(radlerDotFilesPath)) return

    val osFolders = arrayOf("linux-x64", "macos-x64", "macos-arm64")
    // Each folder has its own try, so a SecurityException in one is logged and the loop moves on
    // to the next folder.
    osFolders.forEach { osFolder ->
      try {
        // Make sure the bundled binaries are executable
        val dotnetRuntime = radlerDotFilesPath.resolve(osFolder).resolve("dotnet").resolve("dotnet").toFile()
        if (!dotnetRuntime.canExecute()) {
          dotnetRuntime.setExecutable(true)
        }
        val clangFormat = radlerDotFilesPath.resolve(osFolder).resolve("clang-format").toFile()
        if (!clangFormat.canExecute()) {
          clangFormat.setExecutable(true)
        }
        val riderBackend = radlerDotFilesPath.resolve(osFolder).resolve("Rider.Backend").toFile()
        if (!riderBackend.canExecute()) {
          riderBackend.setExecutable(true)
        }
      } catch (ex: SecurityException) {
        logger.info("not enough permissions to check or set executable bits for $osFolder")
      }
    }

    logger.info("Pointing R# host directory into the plugin:  $radlerDotFilesPath")
    // Reached even when permission errors were logged above.
    RiderEnvironment.setCustomHostBinDirectory(radlerDotFilesPath.toString())
  }
}
