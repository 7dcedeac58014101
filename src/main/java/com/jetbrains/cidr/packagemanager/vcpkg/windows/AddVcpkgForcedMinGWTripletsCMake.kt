package com.jetbrains.cidr.packagemanager.vcpkg.windows

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo

/**
 * Packages installed for a MinGW triplet are only found by CMake when the profile names that triplet:
 * this adds -DVCPKG_TARGET_TRIPLET and -DVCPKG_HOST_TRIPLET to the profile's CMake options.
 */
object AddVcpkgForcedMinGWTripletsCMake {
  private val TRIPLET_OPTIONS = Regex("(?:^|\\s)-DVCPKG_(?:TARGET|HOST)_TRIPLET=\\S*")

  @JvmStatic
  fun makeMinGWIfNeeded(project: Project, forcedTriplet: String?, profile: CMakeProfileInfo, reloadCMake: (() -> Unit)?) {
    if (forcedTriplet != null && forcedTriplet.contains("mingw")) {
      val settings = CMakeSettings.getInstance(project)
      settings.profiles = settings.profiles.map {
        if (it.name != profile.profile.name) it
        else {
          val rest = TRIPLET_OPTIONS.replace(it.generationOptions ?: "", "").trim()
          val triplets = "-DVCPKG_TARGET_TRIPLET=$forcedTriplet -DVCPKG_HOST_TRIPLET=$forcedTriplet"
          it.withGenerationOptions(if (rest.isEmpty()) triplets else "$rest $triplets")
        }
      }
    }
    reloadCMake?.invoke()
  }
}
