/*
 * Checks both routes to a host. SSH credentials passed to HostFactory give a remote host that
 * keeps the configured host name and port. The environment of a plain local Linux toolchain uses
 * the shared LocalHost instance.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.idea.startApplication
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.system.OS
import com.jetbrains.cidr.system.HostData
import com.jetbrains.cidr.system.LocalHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The host a toolchain's tools run on comes from HostFactory. */
class HostFactoryTest {
  @Test
  fun remoteCredentialsGiveARemoteHostAndALocalToolchainThisMachine() {
    startApplication(emptyList())
    // The non-default port 2222 shows that the port comes from the config rather than from a
    // default.
    val config = SshConfig(false).apply { host = "build-box"; port = 2222; username = "dev" }
    val remote = HostFactory.createOrGetRemoteHost(HostData(null, config), "Remote", null, null)
    assertTrue(remote.isRemote)
    assertEquals("build-box", remote.credentials.host)
    assertEquals(2222, remote.credentials.port)

    // assertSame rather than equals: a local toolchain must get the one LocalHost instance.
    assertSame(LocalHost.INSTANCE, CPPEnvironment(CPPToolchains.Toolchain(OS.Linux)).hostMachine)
  }
}
