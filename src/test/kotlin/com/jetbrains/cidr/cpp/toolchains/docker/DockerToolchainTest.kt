/*
 * Checks the Docker toolchain helpers. CidrDockerSettingsHandler writes credentials and optional
 * container settings into a toolchain XML element, and DockerHelperImpl.loadDockerSettings reads
 * them back. CidrDockerUtil turns container settings into extra run options and into a container
 * config whose user depends on a system property and on elevation. DockerHost maps local paths
 * into the container. Tests that change process-wide system properties put the old values back in
 * finally blocks.
 */
package com.jetbrains.cidr.cpp.toolchains.docker

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.remote.DockerContainerSettings
import com.intellij.docker.remote.DockerCredentialsHolder
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime
import com.jetbrains.cidr.system.CidrProcessBuilder
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class DockerToolchainTest {
  @Test
  fun `docker settings of a toolchain are saved and loaded back, container settings only when present`() {
    val settings = DockerContainerSettings()
    settings.runCliOptions = "--entrypoint= --rm"
    settings.volumeBindings = listOf(DockerVolumeBindingImpl("/host_tmp", "/tmp", true))
    val handler = DockerHelperImpl.CidrDockerSettingsHandler(DockerCredentialsHolder("Docker", "gcc:13", null, null), settings)
    val element = Element("toolchain")
    handler.save(element)
    val loaded = DockerHelperImpl().loadDockerSettings(element) as DockerHelperImpl.CidrDockerSettingsHandler
    // Comparing whole handlers checks the credentials and the container settings together.
    assertEquals(handler, loaded)
    // The loaded binding's hostPath is /tmp, the constructor's second argument.
    assertEquals("/tmp", loaded.containerSettings.volumeBindings.single().hostPath)

    val bare = Element("toolchain")
    DockerHelperImpl.CidrDockerSettingsHandler(DockerCredentialsHolder("Docker", "gcc:13", null, null), null).save(bare)
    // Null container settings must load back as null, not as an empty settings object.
    assertNull((DockerHelperImpl().loadDockerSettings(bare) as DockerHelperImpl.CidrDockerSettingsHandler).containerSettings)
  }

  @Test
  fun `user run options lose --rm in either form`() {
    val settings = DockerContainerSettings()
    // Both --rm and --rm=true are dropped wherever they appear; the other options keep their order
    // and are split at spaces into separate arguments.
    settings.runCliOptions = "--rm -e A=1 --rm=true -u 1000"
    assertArrayEquals(arrayOf("-e", "A=1", "-u", "1000"), CidrDockerUtil.getCustomRunOptions(settings))
  }

  @Test
  fun `the container runs as the calling user unless the run options name one or the run is elevated`() {
    val runtime = RemoteDockerRuntime.create(DockerCloudConfiguration(), null)
    val holder = DockerCredentialsHolder("Docker", "gcc:13", null, null)
    fun settings(options: String) = DockerContainerSettings().apply { runCliOptions = options }
    // Options such as --user are honoured only while this property is true; clearing it in finally
    // lets the later calls see the default.
    System.setProperty("clion.docker.enable.options", "true")
    try {
      // With options enabled and a --user given, getConfig leaves the user null, leaving it to the
      // run options.
      assertNull(CidrDockerUtil.getConfig(holder, settings("--user 1000:1000 -e A=1"), runtime, emptyList(), null).user)
    }
    finally {
      System.clearProperty("clion.docker.enable.options")
    }
    // with the container options off, the user they name is not used either
    assertTrue(CidrDockerUtil.getConfig(holder, settings("--user 1000:1000 -e A=1"), runtime, emptyList(), null).user!!.matches(Regex("\\d+:\\d+")))
    // Without any user option the config falls back to a numeric uid:gid pair for the calling
    // user.
    assertTrue(CidrDockerUtil.getConfig(holder, settings("-e A=1"), runtime, emptyList(), null).user!!.matches(Regex("\\d+:\\d+")))
    // Passed as the process parameters, this set makes getConfig choose root even with no
    // container settings.
    val elevated = CidrProcessBuilder.Parameters(false, false, false, false, true, false, false, null)
    assertEquals("root", CidrDockerUtil.getConfig(holder, null, runtime, emptyList(), elevated).user)
  }

  @Test
  fun `the docker host sees the project under tmp and its temp directory as tmp misc`(@TempDir home: Path) {
    // The old idea.home.path, or its absence, is kept so the finally block can restore it exactly.
    val oldHome = System.getProperty("idea.home.path")
    System.setProperty("idea.home.path", home.toString())
    try {
      val projectDir = home.resolve("hello").toFile().apply { mkdirs() }
      // The project directory is named hello under that home, which is why it shows up as
      // /tmp/hello in the container.
      val host = DockerHost(DockerCredentialsHolder("Docker", "gcc:13", null, null), null, projectDir)
      val mapper = host.pathMapper
      // A project file keeps its path below the project's parent, so hello/main.cpp lands under
      // /tmp.
      assertEquals("/tmp/hello/main.cpp", mapper.convertToRemote(File(projectDir, "main.cpp").path))
      // Files in the host's temp directory map under /tmp/misc, apart from project files.
      assertEquals("/tmp/misc/x.txt", mapper.convertToRemote(host.tempDirectory.resolve("x.txt").toString()))
      assertEquals("Docker null Docker-gcc:13", host.hostId)
    }
    finally {
      if (oldHome == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", oldHome)
    }
  }
}
