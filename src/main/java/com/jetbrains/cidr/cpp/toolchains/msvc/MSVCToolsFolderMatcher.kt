/*
 * Derives an MSVC arch and version by matching the lowercased exePath (not the path argument)
 * against the shared tools-folder pattern, warning and returning null on any failure.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.openapi.diagnostic.Logger

class MSVCToolsFolderMatcher(private val exePath: String) : (String) -> MSVCArchAndVersion? {
  override fun invoke(path: String): MSVCArchAndVersion? {
    val exePathLC = exePath.lowercase()
    val matcher = MSVCCompilerToVersionCacheService.msvcToolsFolderPattern.matcher(exePathLC)
    if (matcher.find()) {
      try {
        val version = matcher.group("version")
        // Strips "host" from the group, so "hostx64" becomes "x64"; a missing group throws into
        // the catch below.
        val host = matcher.group("host")?.replace("host", "") ?: throw IllegalArgumentException()
        val target = matcher.group("target")
        // Equal host and target give one name ("x64" and "x64" give "x64"); otherwise "x86" and
        // "x64" give "x86_x64".
        val arch = MSVCArch.fromString(if (host == target) host else "${host}_$target")
        if (version != null) {
          return MSVCArchAndVersion(arch = arch, version = version)
        }
      }
      catch (e: IllegalArgumentException) {
        // unknown arch: fall through to the warning below
      }
    }
    Logger.getInstance(MSVCCompilerToVersionCacheService::class.java).warn("Failed to detect compiler arch for $path")
    return null
  }
}
