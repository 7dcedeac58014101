/*
 * Builds the snapshot path as resolve-snapshot.dat inside this project's cache directory, under
 * the makefiles folder of the application system directory.
 */
@file:JvmName("MakefileSnapshotSerializerKt")

package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.application.PathManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectCachePath
import java.nio.file.Path

internal fun Project.stateFile(): Path? {
  val path = PathManagerEx.getAppSystemDir().resolve("makefiles")
  return getProjectCachePath(path)
    .resolve("resolve-snapshot.dat")
}
