/*
 * Works out the MSVC architecture and version of a compiler from its executable path. It matches
 * the lowercased path against the tools-folder pattern and turns the host and target directory
 * names into an `MSVCArch`.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.openapi.diagnostic.Logger
import java.util.Locale
import java.util.regex.Matcher

private class CompilerVersionResultLambda(private val exePath: String) : (String) -> MSVCArchAndVersion? {
  override fun invoke(path: String): MSVCArchAndVersion? =
    exePath.lowercase(Locale.ROOT).let { lowercase -> MSVCCompilerToVersionCacheService.msvcToolsFolderPattern.matcher(lowercase) }
      .takeIf(Matcher::find)
      ?.let {
        try {
          val version = it.group("version")
          // A folder named "hostx64" becomes "x64", so with target "x86" it parses as "x64_x86",
          // which is AMD64_X86.
          val host = it.group("host")?.replace("host", "") ?: throw IllegalArgumentException()
          val target = it.group("target")
          val arch =
            if (host == target) MSVCArch.fromString(host)
            else MSVCArch.fromString("${host}_$target")
          // A missing version, an unknown arch name or a failed match all end in the elvis branch
          // below, which logs a warning with the argument `path` and returns null.
          if (version != null) MSVCArchAndVersion(arch, version) else null
        } catch (e: IllegalArgumentException) {
          null
        }
      } ?: run {
        Logger.getInstance(MSVCCompilerToVersionCacheService::class.java).warn("Failed to detect compiler arch for $path")
        null
      }
}
