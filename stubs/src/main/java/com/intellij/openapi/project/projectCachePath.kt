// Stand-in for the host platform's project cache path helper.
@file:JvmName("ProjectUtilKt")

package com.intellij.openapi.project

import java.nio.file.Path

/**
 * The project's own directory under [cacheDirName]: its name and location hash joined by [hashSeparator].
 */
fun Project.getProjectCachePath(cacheDirName: Path, forceNameUse: Boolean = false, hashSeparator: String = "."): Path =
  cacheDirName.resolve("${name}$hashSeparator$locationHash")
