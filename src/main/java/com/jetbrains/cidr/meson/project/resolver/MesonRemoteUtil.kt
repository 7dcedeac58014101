/*
 * Keeps files in step with a remote toolchain host around a Meson run: the project directory goes
 * to the host before the run, and the build directory is handled afterwards. Both entry points
 * return at once unless isSyncNeeded holds, and both are marked for background threads.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.project.CidrRootConfiguration
import com.jetbrains.cidr.system.RemoteProjectUtil
import java.io.File
import java.nio.file.Path
import kotlin.jvm.JvmStatic

object MesonRemoteUtil {
  @JvmStatic
  fun isSyncNeeded(environment: CPPEnvironment): Boolean {
    // Sync is needed only for a remote host that is not WSL.
    return environment.hostMachine.isRemote && !environment.hostMachine.isWsl
  }

  @JvmStatic
  @RequiresBackgroundThread
  fun syncProjectToRemote(project: Project, localProjectDir: Path, environment: CPPEnvironment) {
    if (!isSyncNeeded(environment)) return
    LOG.info("Remote copying sync project to remote from local project directory \"" + localProjectDir + "\"")
    val excludedDirs = mutableListOf<String>()
    // Exclusion is applied only when this registry flag is on; otherwise the whole directory is
    // synced.
    if (Registry.`is`("clion.remote.mark.dir.excluded")) {
      // The exclude roots are read inside a read action, as the project model requires.
      val roots = ReadAction.compute<Collection<File>, RuntimeException> { CidrRootConfiguration.getInstance(project).getExcludeRoots() }
      for (root in roots) {
        val path = root.getPath()
        excludedDirs.add(path)
      }
    }
    // Only this one environment's host receives the copy.
    RemoteProjectUtil.syncToHosts(
      listOf(environment), project, localProjectDir.toString(), excludedDirs
    )
  }

  @JvmStatic
  @RequiresBackgroundThread
  fun syncBuildToLocal(localBuildDir: Path, environment: CPPEnvironment) {
    if (!isSyncNeeded(environment)) return
    LOG.info("Remote copying sync build directory to local build dir \"" + localBuildDir + "\"")
    // The local build directory is made absolute, and that same path string is used as the path on
    // the host.
    val absoluteLocalBuildDir = localBuildDir.toAbsolutePath()
    val remoteBuildDir = environment.hostMachine.getPath(absoluteLocalBuildDir.toString())
    environment.hostMachine.resolvePath(remoteBuildDir)
  }
}
