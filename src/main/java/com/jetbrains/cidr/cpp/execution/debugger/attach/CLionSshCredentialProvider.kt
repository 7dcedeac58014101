package com.jetbrains.cidr.cpp.execution.debugger.attach

import com.intellij.remote.RemoteCredentials
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains

object CLionSshCredentialProvider {
  /** The SSH credentials of a remote toolchain's host; null for a toolchain with no host. */
  @JvmStatic
  fun getRemoteCredentials(toolchain: CPPToolchains.Toolchain): RemoteCredentials? =
    toolchain.hostData?.sshConfig?.copyToCredentials()
}
