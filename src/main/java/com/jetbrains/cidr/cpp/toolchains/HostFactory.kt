/*
 * Builds the host machines a toolchain runs on: the shared local host, a WSL host around a
 * toolset's delegate, a remote SSH host, or a Docker host. For remote hosts it first makes sure a
 * deployment configuration exists and builds a path mapper. Depending on a registry flag, it then
 * either builds a new host or lets RemoteHostService keep one per project, host data and
 * directory. Docker hosts come from DockerHelper once a project directory has been filled in where
 * possible.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.docker.DockerHelper
import com.jetbrains.cidr.cpp.toolchains.wsl.CLionWSLHost
import com.jetbrains.cidr.system.HostData
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import com.jetbrains.cidr.system.PathMapperWrapper
import com.jetbrains.cidr.system.RemoteDeploymentHelper
import com.jetbrains.cidr.system.RemoteHost
import com.jetbrains.cidr.toolchains.SettingsHandler
import java.io.File
import java.nio.file.Path

object HostFactory {
  @JvmStatic
  fun createLocalHost(): LocalHost {
    return LocalHost.INSTANCE
  }

  @JvmStatic
  fun createWslHost(toolSet: WSL): CLionWSLHost {
    return CLionWSLHost(toolSet.delegate)
  }

  @JvmStatic
  @JvmOverloads
  fun createOrGetRemoteHost(hostData: HostData, toolchainName: String, project: Project?, projectDir: File?, cacheDirectory: Path? = null): RemoteHost {
    val hostId = hostData.getId()
    val config = hostData.sshConfig
    // Remote hosts are always treated as Linux here.
    val osType = OS.Linux
    // Only a host with an id can be registered; a null id skips this step and is passed on as is.
    if (hostId != null && !RemoteDeploymentHelper.isDeploymentConfigAvailable(hostId)) {
      RemoteDeploymentHelper.updateRemoteHost(hostId, toolchainName, config)
    }
    val pathMapper = PathMapperWrapper.wrapOnWindows(RemoteDeploymentHelper.getOrCreatePathMapper(hostId, config, project, projectDir))
    val host: RemoteHost
    // With the registry flag on, hosts are reused per project, host data and directory;
    // off, every call builds a new RemoteHost.
    if (Registry.`is`("clion.remote.cache.hosts")) {
      val remoteHostService = RemoteHostService.getInstance()
      host = remoteHostService.computeIfAbsent(project, hostData, projectDir) { RemoteHost(hostId, config, osType, pathMapper, project, cacheDirectory) } as RemoteHost
    }
    else {
      host = RemoteHost(hostId, config, osType, pathMapper, project, cacheDirectory)
    }
    return host
  }

  @JvmStatic
  fun createOrGetDockerHost(dockerHandler: SettingsHandler, toolchainName: String, project: Project?, projectDir: File?): HostMachine {
    var projectDir: File? = projectDir
    // Without an explicit directory, the project's guessed directory is used; if neither is known,
    // null is passed on.
    if (projectDir == null && project != null) {
      val guess = ProjectUtil.guessProjectDir(project)
      if (guess != null) {
        projectDir = guess.toNioPath().toFile()
      }
    }
    return DockerHelper.getInstance().createOrGetHostMachine(dockerHandler, projectDir, toolchainName, project)
  }
}
