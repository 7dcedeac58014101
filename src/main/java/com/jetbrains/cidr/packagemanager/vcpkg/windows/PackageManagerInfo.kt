package com.jetbrains.cidr.packagemanager.vcpkg.windows

import java.nio.file.Path

/**
 * The name and the directory proposed for a new vcpkg.
 */
data class PackageManagerInfo(val name: String, val path: Path)
