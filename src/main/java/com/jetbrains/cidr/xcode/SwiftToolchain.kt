/*
 * Describes a Swift toolchain and resolves the one Xcode uses. It reads Xcode's toolchain override
 * from user defaults and searches the system and user Toolchains directories for a bundle whose
 * Info.plist identifier matches. Otherwise it falls back to the toolchain inside the Xcode
 * installation. A found toolchain can add its platform library directory to DYLD_LIBRARY_PATH.
 */
package com.jetbrains.cidr.xcode

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.SystemProperties
import com.jetbrains.cidr.execution.CidrExecUtil
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import com.jetbrains.cidr.xcode.plist.PlistDriver
import java.io.File

/**
 * A Swift toolchain, either the one bundled with Xcode or one installed under a Toolchains directory.
 */
data class SwiftToolchain(
  val bundleId: String?,
  val path: String,
  val displayName: String?,
  val isXcodeDefault: Boolean = false
) {
  fun appendEnvironmentVariables(map: MutableMap<String, String>, type: ApplePlatform.Type) {
    // Xcode's own toolchain adds nothing, so only a non-default toolchain changes the environment.
    if (isXcodeDefault) {
      return
    }

    // The candidate is usr/lib/swift/<platformName> under path, and the map stays untouched unless
    // that directory exists.
    val platformSpecificLocation = File(path, "usr/lib/swift/${type.platformName}").let { if (it.isDirectory) it else null }

    if (platformSpecificLocation != null) {
      CidrExecUtil.appendSearchPath(map, "DYLD_LIBRARY_PATH", platformSpecificLocation.absolutePath)
    }
  }

  companion object {
    /**
     * Returns Toolchain that was selected as default in the Xcode.
     *
     * Method runs user command and parses output, so it can be time consuming.
     * Do not run this on UI thread.
     */
    @JvmStatic
    fun getXcodeSelectedToolchain(xcodeInstallation: XcodeInstallation): SwiftToolchain {
      val xcodeSelectedToolchainIdentifier = ExecUtil.execAndReadLine(GeneralCommandLine("sh", "-c", "defaults read com.apple.dt.Xcode DVTDefaultToolchainOverrideIdentifer"))
      // A null or blank reply means no override was read, so the search is skipped.
      val selectedToolchain = if (xcodeSelectedToolchainIdentifier.isNullOrBlank()) {
        null
      }
      else {
        findInstalledToolchain(xcodeSelectedToolchainIdentifier)
      }

      // An identifier that matches no installed toolchain also ends at the Xcode default.
      return selectedToolchain ?: getXcodeDefaultToolchain(xcodeInstallation)
    }

    private fun getXcodeDefaultToolchain(xcodeInstallation: XcodeInstallation): SwiftToolchain {
      val path = xcodeInstallation.getSubFilePath("Toolchains/XcodeDefault.xctoolchain/")
      return SwiftToolchain(null, path, null, isXcodeDefault = true)
    }

    @JvmStatic
    fun findInstalledToolchain(bundleIdentifier: String): SwiftToolchain? {
      val foundToolchain = doFindInstalledToolchain(bundleIdentifier)
      if (foundToolchain == null) {
        XCLog.LOG.warn("Failed to find selected swift toolchain with identifier: $bundleIdentifier")
      }
      return foundToolchain
    }

    private fun doFindInstalledToolchain(bundleId: String): SwiftToolchain? {
      val path = "/Library/Developer/Toolchains/"
      // The same relative path is searched under the filesystem root first, then under the user
      // home, so a system toolchain wins on a duplicate identifier.
      val toolchainInstallationPaths = listOf(path, SystemProperties.getUserHome() + path)
      val xcToolchains = ArrayList<File>()
      toolchainInstallationPaths.forEach {
        // listFiles returns null for a missing or unreadable directory, which then adds no
        // entries.
        xcToolchains += File(it).listFiles { file -> FileUtilRt.extensionEquals(file.path, "xctoolchain") }?.toList() ?: emptyList<File>()
      }
      xcToolchains.forEach {
        val infoPlist = File(it, "Info.plist")
        // When no root is read, id is null and cannot equal the non-null bundleId, so that entry
        // is skipped.
        val root = PlistDriver.readAnyFormatSafe(infoPlist)
        val id = root?.getString("CFBundleIdentifier")
        val displayName = root?.getString("DisplayName")
        if (id == bundleId) {
          return SwiftToolchain(bundleId, it.absolutePath, displayName)
        }
      }

      return null
    }
  }
}
