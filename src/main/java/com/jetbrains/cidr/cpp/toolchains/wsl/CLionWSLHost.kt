package com.jetbrains.cidr.cpp.toolchains.wsl

import com.intellij.execution.wsl.WSLDistribution
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import com.jetbrains.cidr.toolchains.OSType
import com.jetbrains.cidr.toolchains.wsl.CidrWSLHost

/**
 * The host machine of a WSL toolchain: a Linux distribution on this machine, whose files the local
 * machine sees directly, so files, processes and pipes go through the local host.
 */
class CLionWSLHost(val distribution: WSLDistribution) : CidrWSLHost(), HostMachine by LocalHost.INSTANCE {
  override fun isRemote(): Boolean = false

  override fun isWsl(): Boolean = true

  override fun hasRemoteFS(): Boolean = false

  @Deprecated("use getOS()")
  override fun getOSType(): OSType = OSType.LINUX

  override fun getHostId(): String = "wsl://" + distribution.msId

  override fun getName(): String = "WSL " + distribution.msId
}
