package com.jetbrains.cidr.packagemanager.vcpkg.utils

import java.nio.file.Path

/**
 * Paths inside a vcpkg root.
 */
object VcpkgPathUtils {
  /** The CMake toolchain file of the vcpkg at [packageManagerPath]: scripts/buildsystems/vcpkg.cmake. */
  @JvmStatic
  fun getToolchainPathFromPackageManagerPath(packageManagerPath: Path): Path =
    packageManagerPath.toAbsolutePath().resolve("scripts").resolve("buildsystems").resolve("vcpkg.cmake")
}
