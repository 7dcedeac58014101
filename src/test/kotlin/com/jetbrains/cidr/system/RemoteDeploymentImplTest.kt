/*
 * Checks RemoteDeployment against hosts that point at the local machine. It covers per-host path
 * mappings and exclusions, uploads outside every mapping, moving listed standalone web servers
 * into a group, and downloads into a local folder, including one whose folder cannot be created.
 * Most tests start the application and open a project through open first.
 */
package com.jetbrains.cidr.system

import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.PathMappingSettings.PathMapping
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class RemoteDeploymentImplTest {
  /**
   * SSH settings for localhost, shared by every test that adds a host.
   */
  private val ssh = SshConfig(true).apply { host = "localhost"; username = "me" }

  /**
   * Starts the application, opens a project in dir, and returns the deployment service together
   * with that project.
   */
  private fun open(dir: Path): Pair<RemoteDeployment, Project> {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    return ApplicationManager.getApplication().getService(RemoteDeployment::class.java) to project
  }

  @Test
  fun `path mappings and local exclusions are kept per host, and a path no mapping covers cannot be uploaded`(@TempDir dir: Path) {
    val (deployment, project) = open(dir)
    val id = deployment.addRemoteHost("box", ssh)
    assertTrue(deployment.isDeploymentConfigSFTP(id))
    assertEquals(ssh, deployment.getSshConfig(id))

    // The second mapping lies inside the first, and both come back in the same order.
    val mappings = listOf(PathMapping("/src", "/remote/src"), PathMapping("/src/gen", "/remote/gen"))
    assertTrue(deployment.setPathMapping(id, project, mappings))
    assertEquals(mappings, deployment.getPathMapping(id, project))
    // An id that was never added is rejected with false.
    assertFalse(deployment.setPathMapping("unknown", project, mappings))

    deployment.addExcludedPaths(id, project, listOf("/src/build", "/src/out"))
    // Passing nothing to add and /src/out to remove leaves only /src/build.
    deployment.updatedExcludePaths(id, project, emptyList(), listOf("/src/out"))
    assertEquals(listOf("/src/build"), deployment.getExcludedPaths(id, project))

    // /elsewhere/a.c lies under no mapping's local path, so upload throws IOException.
    assertThrows<IOException> { deployment.upload(id, project, "/elsewhere/a.c", EmptyProgressIndicator()) }
  }

  @Test
  fun `only listed standalone hosts move into the remote development group`() {
    startApplication(emptyList())
    val manager = GroupedServersConfigManager.getInstance(null)
    val listed = WebServerConfig("listed-host")
    val other = WebServerConfig("other-host")
    // Two single-server entries, of which only listed-host is named for the move.
    manager.setGroupedServers(listOf(WebServerGroupingWrap.single(listed), WebServerGroupingWrap.single(other)))

    RemoteDeploymentImpl().migrateToDedicatedServerGroup(listOf("listed-host"))

    val servers = manager.groupedServers
    // other-host stays a single server, and listed-host ends up among the grouped servers.
    assertEquals(listOf(other), servers.filter { it.isSingleServer }.map { it.asSingleServer })
    assertEquals(listOf(listed), servers.filterNot { it.isSingleServer }.flatMap { it.groupServers })
  }

  @Test
  fun `a download copies the remote tree into the local folder`(@TempDir dir: Path) {
    val (deployment, project) = open(dir)
    // The remote tree is local because the host is localhost: it holds remote/a.txt and
    // remote/sub/b.txt.
    val remote = Files.createDirectories(dir.resolve("remote/sub"))
    Files.writeString(remote.resolve("b.txt"), "b")
    Files.writeString(dir.resolve("remote/a.txt"), "a")
    val local = dir.resolve("local")
    val id = deployment.addRemoteHost("box", ssh)

    deployment.download(id, ssh, project, dir.resolve("remote").toString(), local.toString(), EmptyProgressIndicator())
      .get(30, TimeUnit.SECONDS)

    assertEquals("a", Files.readString(local.resolve("a.txt")))
    assertEquals("b", Files.readString(local.resolve("sub/b.txt")))
  }

  @Test
  fun `a download that cannot write its local copy fails instead of returning as if it succeeded`(@TempDir dir: Path) {
    val (deployment, project) = open(dir)
    Files.writeString(Files.createDirectories(dir.resolve("remote")).resolve("a.txt"), "a")
    // A regular file named local occupies the place of the target folder, so the helper cannot
    // write there.
    Files.writeString(dir.resolve("local"), "a file where the folder should go")
    val id = deployment.addRemoteHost("box", ssh)

    assertThrows<IOException> {
      RemoteDeploymentHelper.download(id, ssh, project, dir.resolve("remote").toString(), dir.resolve("local").toString(),
                                      EmptyProgressIndicator())
    }
  }
}
