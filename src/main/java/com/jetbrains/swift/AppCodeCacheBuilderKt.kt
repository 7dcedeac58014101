/*
 * Waits until a cache has been written for the project, then copies its root directory into
 * targetDir under the same name; a null root raises IllegalStateException.
 */
@file:JvmName("AppCodeCacheBuilderKt")

package com.jetbrains.swift

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.CidrZipBackedCache
import java.io.File

internal fun copyModulesCache(cache: CidrZipBackedCache<*, *, *>, targetDir: File, description: String, project: Project) {
  cache.waitForCacheToBeWritten(project)
  println("copying $description cache to the destination...")

  val cacheDir = cache.cacheRootPath?.let { path -> File(path) }
                   ?: error("$description cache dir not set.")
  FileUtil.copyDir(cacheDir, File(targetDir, cacheDir.name), false)
}
