/*
 * Parses an MSVC cl.exe path into its host/target architecture and, when possible, its toolset
 * version, keeping results per path in an application-level service. A path is first matched
 * against the VC\Tools\MSVC\<version>\bin\<host>\<target> layout and, if that fails, against a
 * looser bin\<host>\<target> pattern that yields no version.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.regex.Pattern

@Service(Service.Level.APP)
class MSVCCompilerToVersionCacheService {
  private val cache: ConcurrentMap<String, MSVCArchAndVersion?> = ConcurrentHashMap()

  fun getCompilerVersion(exePath: String): MSVCArchAndVersion? {
    // computeIfAbsent does not store a null result, so a path that fails detection is parsed and
    // warned about again on each call.
    return cache.computeIfAbsent(exePath) {
      // Both patterns are lowercase, so the path is lowercased first; "...\VC\Tools\MSVC\..."
      // still matches.
      val path = exePath.lowercase()
      var m = msvcToolsFolderPattern.matcher(path)
      val isInFolder = m.find()
      if (!isInFolder) {
         m = customInstallFolderPattern.matcher(path)
      }
      if (isInFolder || m.find()) {
        try {
            val versionGroup = if (isInFolder) m.group("version") else null
            // "Hostx64", lowercased to "hostx64", becomes "x64". Any IllegalArgumentException in
            // this block falls through to the warning and a null result.
            val host = m.group("host")?.replace("host", "")
              ?: throw IllegalArgumentException()
          val target = m.group("target")
          // For example, host "x64" with target "x86" gives "x64_x86", and host "x64" with target
          // "x64" gives just "x64".
          val arch = if (host == target) host else "${host}_${target}"
          return@computeIfAbsent MSVCArchAndVersion(MSVCArch.fromString(arch), versionGroup)
        } catch (e: IllegalArgumentException) {/* let it fail */
        }
      }
      Logger.getInstance(MSVCCompilerToVersionCacheService::class.java).warn("Failed to detect compiler arch for $it")
      return@computeIfAbsent null
    }
  }

  companion object {
    fun getInstance(): MSVCCompilerToVersionCacheService {
      return service<MSVCCompilerToVersionCacheService>()
    }

    /**
     * "\\\\" in the Kotlin source is a regex-escaped single backslash. The host group is lazy, so
     * it takes the first segment after bin, as in "...\msvc\14.0\bin\hostx64\x86\cl.exe".
     */
    internal val msvcToolsFolderPattern = Pattern.compile(".*vc\\\\tools\\\\msvc\\\\(?<version>.*)\\\\bin\\\\(?<host>.*?)(\\\\(?<target>.*))?\\\\cl.exe")
    private val customInstallFolderPattern = Pattern.compile(".*bin\\\\(?<host>.*?)(\\\\(?<target>.*))?\\\\cl.exe")
  }
}
