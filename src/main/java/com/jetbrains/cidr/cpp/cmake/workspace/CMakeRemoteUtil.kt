package com.jetbrains.cidr.cpp.cmake.workspace

import com.jetbrains.cidr.system.HostMachine

/**
 * The remote hosts a CMake project is built on: the hosts of the profiles' toolchain environments that are remote.
 */
object CMakeRemoteUtil {
  @JvmStatic
  fun getRemoteHosts(workspace: CMakeWorkspace): Collection<HostMachine> =
    workspace.profileInfos.mapNotNull { it.environment?.hostMachine }.filter { it.isRemote }.distinct()
}
