/*
 * Wraps a Ninja executable that runs through a CPPEnvironment. The version is read by running the
 * executable with --version on the environment's host machine and taking the first line of stdout,
 * and readToolVersion parses that line. The companion finds the bundled local binary, with a
 * Cygwin variant, and recognises Ninja-compatible executable names.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.text.nullize
import com.jetbrains.cidr.CidrPathManager
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.cpp.CPPLog
import java.io.File
import java.nio.file.Path

class Ninja(executable: File, private val environment: CPPEnvironment) : BuildTool(executable) {
  override fun readVersion(): String? {
    val cmd = GeneralCommandLine(getExecutable().absolutePath, VERSION_FLAG)
    // The timeout is 10000 ms.
    val result = environment.hostMachine.runProcess(cmd, 10000)
    // nullize(true) turns a blank first line into null, so empty output gives null. The result is
    // logged in both cases.
    return result.stdout.lines().firstOrNull().nullize(true).also {
      CPPLog.logReadVersion("Ninja", myExecutable, it)
    }
  }

  override fun readToolVersion(): ToolVersion? = readVersion()?.let { ToolVersion.parse(it, CPPToolchainsUtil.VERSION_PATTERN) }

  companion object {
    private const val VERSION_FLAG = "--version"

    @JvmStatic
    fun getBundledNinja(environment: CPPEnvironment): Path? {
      // The bundled binary exists only on the local machine, so remote hosts get no path.
      if (environment.hostMachine.isRemote) {
        return null
      }
      val platformBinName = if (SystemInfo.isWindows) "ninja.exe" else "ninja"
      // The Cygwin environment uses the "cygwin" subdirectory. Either way the relative path is
      // prefixed with "ninja/".
      val platformBinPath = "ninja/" + if (environment.isCygwin) {
        CidrPathManager.getPlatformRelativePath("cygwin", platformBinName)
      }
      else {
        CidrPathManager.getPlatformRelativePath(platformBinName)
      }

      return CidrPathManager.getBinPath(Ninja::class.java, "clion/bin", platformBinPath, null)
    }

    @JvmStatic
    fun isNinjaExecutableName(path: String): Boolean {
      // Only the last extension is stripped: "ninja.exe" gives "ninja" and matches, while
      // "ninja.1.exe" gives "ninja.1" and does not.
      val name = File(path).nameWithoutExtension
      return name == "ninja" || name == "ninja-build" || name == "samu"
    }
  }
}
