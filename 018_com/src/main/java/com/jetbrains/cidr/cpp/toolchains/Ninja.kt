/*
 * Ninja build tool wrapper whose version readers are not meant to be called, plus helpers that
 * locate the bundled ninja binary and recognise ninja executable names.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.CidrPathManager
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.cpp.CPPLog
import java.io.File
import java.nio.file.Path

class Ninja(executable: File) : BuildTool(executable) {
  /**
   * Both version readers log an error and return null.
   */
  override fun readVersion(): String? {
    CPPLog.LOG.error("Shouldn't be used")
    return null
  }

  override fun readToolVersion(): ToolVersion? {
    CPPLog.LOG.error("Shouldn't be used")
    return null
  }

  companion object {
    @JvmStatic
    fun getBundledNinja(environment: CPPEnvironment): Path? {
      // Only local hosts get a bundled binary.
      if (environment.hostMachine.isRemote) return null
      val platformBinName = if (SystemInfo.isWindows) "ninja.exe" else "ninja"
      // For example, Cygwin on Windows gives "ninja/cygwin/ninja.exe".
      val platformBinPath = "ninja/" + if (environment.isCygwin) "cygwin/$platformBinName" else CidrPathManager.getPlatformRelativePath(platformBinName)
      return CidrPathManager.getBinPath(Ninja::class.java, "clion/bin", platformBinPath, null)
    }

    @JvmStatic
    fun isNinjaExecutableName(path: String): Boolean {
      // The extension is dropped, so "C:/bin/ninja-build.exe" gives "ninja-build" and matches.
      val name = File(path).nameWithoutExtension
      return name == "ninja" || name == "ninja-build" || name == "samu"
    }
  }
}
