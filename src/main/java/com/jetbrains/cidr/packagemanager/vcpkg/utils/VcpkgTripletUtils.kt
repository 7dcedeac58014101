package com.jetbrains.cidr.packagemanager.vcpkg.utils

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo
import java.io.IOException

/**
 * Which vcpkg triplet a CMake profile builds for.
 */
object VcpkgTripletUtils {
  const val MINGW_TRIPLET: String = "x64-mingw-dynamic"
  private val CACHE_ENTRY = Regex("^VCPKG_TARGET_TRIPLET(?::[A-Z]+)?=(.*)$")

  /**
   * The triplet the profile's CMake cache names (VCPKG_TARGET_TRIPLET), else the MinGW triplet for
   * a MinGW toolchain; null when neither tells, leaving the choice to vcpkg.
   */
  @JvmStatic
  fun guessTripletFromContext(project: Project, profile: CMakeProfileInfo?): String? {
    if (profile == null) return null
    val cache = profile.generationDir.resolve("CMakeCache.txt")
    try {
      if (cache.isFile) {
        cache.useLines { lines ->
          lines.firstNotNullOfOrNull { CACHE_ENTRY.find(it.trim())?.groupValues?.get(1) }?.takeIf { it.isNotBlank() }?.let { return it }
        }
      }
    }
    catch (e: IOException) {
      // an unreadable cache tells nothing
    }
    return if (profile.environment?.isMinGW == true) MINGW_TRIPLET else null
  }
}
