/*
 * Checks that RemoteHostService caches what its factory builds. A counter in the factory lambda
 * records each real creation. Calls that differ only in the file, including a null file, must each
 * trigger a new creation.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.cidr.system.HostData
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.io.File

/** The host machine is made once per project, host data and file. */
class RemoteHostServiceTest {
  @Test
  fun factoryRunsOncePerHostAndFile() {
    val service = RemoteHostService()
    val hostData = HostData("host-1", SshConfig(false))
    var created = 0
    // The factory returns the shared LocalHost each time, so the counter, not the returned object,
    // shows whether the factory ran.
    val factory: () -> HostMachine = { created++; LocalHost.INSTANCE }

    val first = service.computeIfAbsent(null, hostData, File("/tmp/a"), factory)
    assertSame(first, service.computeIfAbsent(null, hostData, File("/tmp/a"), factory))
    assertEquals(1, created)

    service.computeIfAbsent(null, hostData, File("/tmp/b"), factory)
    service.computeIfAbsent(null, hostData, null, factory)
    // One creation for /tmp/a plus one each for /tmp/b and the null file makes three; the repeated
    // /tmp/a call added none.
    assertEquals(3, created)
  }
}
