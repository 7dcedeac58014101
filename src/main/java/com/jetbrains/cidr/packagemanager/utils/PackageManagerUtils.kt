package com.jetbrains.cidr.packagemanager.utils

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService
import com.jetbrains.cidr.packagemanager.vcpkg.utils.VcpkgPathUtils
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Notifications of the package manager, and the link between CMake profiles and vcpkg: a profile
 * uses a vcpkg when its CMake options set CMAKE_TOOLCHAIN_FILE to that vcpkg's
 * scripts/buildsystems/vcpkg.cmake.
 */
class PackageManagerUtils {
  /** A CMake profile, the vcpkg it uses now (if any), and whether it is chosen to use the one at hand. */
  data class ProfilePackageManagerInfo(
    val profile: CMakeProfileInfo,
    val packageManager: VCPKGPackageManager?,
    val isAdd: AtomicProperty<Boolean>,
  )

  /** A CMake profile and whether it uses the vcpkg at hand. */
  data class ProfileLinkInfo(val profile: CMakeSettings.Profile, val isLinked: Boolean)

  companion object {
    const val NOTIFICATION_GROUP: String = "Package Manager Tool Window Group"
    private const val TOOLCHAIN_OPTION = "-DCMAKE_TOOLCHAIN_FILE="
    private val TOOLCHAIN_REGEX = Regex("(?:^|\\s)${Regex.escape(TOOLCHAIN_OPTION)}(\"[^\"]*\"|\\S*)")

    fun makeNotification(project: Project, message: String, type: NotificationType, actions: List<AnAction> = listOf()) {
      NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
        .createNotification(message, type)
        .addActions(actions)
        .notify(project)
    }

    /** The toolchain file the profile's CMake options name, or null. */
    fun getActiveToolchain(profile: CMakeSettings.Profile): Path? {
      val options = profile.generationOptions ?: return null
      val value = TOOLCHAIN_REGEX.find(options)?.groupValues?.get(1)?.removeSurrounding("\"") ?: return null
      if (value.isBlank()) return null
      return try {
        Path.of(value)
      }
      catch (e: InvalidPathException) {
        null
      }
    }

    /**
     * Makes the profile use the vcpkg at [packageManagerPath] as its CMake toolchain, or, for null,
     * drops the toolchain option.
     */
    fun setActiveToolchain(project: Project, profile: CMakeProfileInfo, packageManagerPath: Path?) {
      val settings = CMakeSettings.getInstance(project)
      settings.profiles = settings.profiles.map {
        if (it.name != profile.profile.name) it
        else it.withGenerationOptions(withToolchain(it.generationOptions, packageManagerPath))
      }
    }

    private fun withToolchain(options: String?, packageManagerPath: Path?): String? {
      val rest = TOOLCHAIN_REGEX.replace(options ?: "", "").trim()
      if (packageManagerPath == null) return rest.ifEmpty { null }
      val toolchain = VcpkgPathUtils.getToolchainPathFromPackageManagerPath(packageManagerPath).toString()
      val option = if (toolchain.contains(' ')) "$TOOLCHAIN_OPTION\"$toolchain\"" else "$TOOLCHAIN_OPTION$toolchain"
      return if (rest.isEmpty()) option else "$rest $option"
    }

    private fun packageManagerOf(profile: CMakeSettings.Profile): VCPKGPackageManager? {
      val toolchain = getActiveToolchain(profile) ?: return null
      return VcpkgPackageManagerModelService.getInstance().packages.firstOrNull {
        VcpkgPathUtils.getToolchainPathFromPackageManagerPath(it.path) == toolchain
      }
    }

    /**
     * Every CMake profile with the vcpkg it uses; a profile starts chosen when [isAdd] holds for
     * that vcpkg. The profiles are read under a read lock.
     */
    fun getProfilesPackageManagerWithLocks(project: Project, isAdd: (VCPKGPackageManager?) -> Boolean): List<ProfilePackageManagerInfo> {
      val profiles = ApplicationManager.getApplication().runReadAction<List<CMakeProfileInfo>> { CMakeWorkspace.getInstance(project).profileInfos }
      return profiles.map { info ->
        val packageManager = packageManagerOf(info.profile)
        ProfilePackageManagerInfo(info, packageManager, AtomicProperty(isAdd(packageManager)))
      }
    }

    /** Every CMake profile, and whether it uses the vcpkg at [packageManagerPath]. */
    fun getProfilesWithLinkedPackageManagers(project: Project, packageManagerPath: Path): List<ProfileLinkInfo> {
      val toolchain = VcpkgPathUtils.getToolchainPathFromPackageManagerPath(packageManagerPath)
      return CMakeWorkspace.getInstance(project).profileInfos.map { ProfileLinkInfo(it.profile, getActiveToolchain(it.profile) == toolchain) }
    }
  }
}
