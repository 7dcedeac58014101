/*
 * Holds the shared constants and lazily resolved paths for the workspace cache: its format
 * version, its directory name, the state file location and a broken-cache marker.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import org.jetbrains.annotations.TestOnly
import java.nio.file.Path

const val SERIALIZATION_VERSION = 43

const val CACHE_DIR_NAME = "c-workspace"

private val cacheDirBrokenMarkerDirInit = {
  PathClassificationRegistry.getInstance().getPath(PathIdentity("_cacheBroken", "OCWorkspaceImpl"))
}
/**
 * The delegate is kept so that the marker file below resolves from the same lazily computed
 * directory.
 */
private val cacheDirBrokenMarkerDirDelegate = lazy(cacheDirBrokenMarkerDirInit)
val cacheDirBrokenMarkerDir: Path by cacheDirBrokenMarkerDirDelegate

private val cacheDirBrokenMarkerInit = {
  cacheDirBrokenMarkerDirDelegate.value.resolve(".broken")
}
val cacheDirBrokenMarker: Path by lazy(cacheDirBrokenMarkerInit)

var checkCachesValidity = true

@get:TestOnly val cacheDirBrokenMarkerInTests get() = cacheDirBrokenMarker

/**
 * Resolves to c-workspace.dat inside the project's c-workspace data directory.
 */
fun stateFile(project: Project): Path = ProjectUtil.getProjectDataPath(project, CACHE_DIR_NAME).resolve("$CACHE_DIR_NAME.dat")
