/*
 * Checks the hosts that AutoUploadManager keeps for a project after
 * RemoteDeployment.subscribeForUploading. Unknown host ids are dropped, the saved state reloads to
 * the same set, and a project created without the project manager still gets its hosts.
 */
package com.jetbrains.cidr.system

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.ssh.config.unified.SshConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AutoUploadManagerTest {
  @Test
  fun `hosts that no longer resolve are dropped on subscribe, and the saved state keeps the rest`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val deployment = ApplicationManager.getApplication().getService(RemoteDeployment::class.java)
    val id = deployment.addRemoteHost("box", SshConfig(true).apply { host = "localhost"; username = "me" })
    val manager = AutoUploadManager.getInstance(project)

    // deleted-host was never added, so only the real id remains.
    deployment.subscribeForUploading(project, setOf(id, "deleted-host"))
    assertEquals(setOf(id), manager.hosts)

    val state = manager.state
    // Loading an empty hosts element first shows that the hosts come back from the saved state
    // itself.
    manager.loadState(org.jdom.Element("hosts"))
    manager.loadState(state)
    assertEquals(setOf(id), manager.hosts)
  }

  @Test
  fun `hosts asked for before the project opens are kept for its opening`(@TempDir dir: Path) {
    startApplication(emptyList())
    // ProjectImpl is built directly rather than opened through the project manager.
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val deployment = ApplicationManager.getApplication().getService(RemoteDeployment::class.java)
    val id = deployment.addRemoteHost("box", SshConfig(true).apply { host = "localhost"; username = "me" })

    deployment.subscribeForUploading(project, setOf(id))
    assertEquals(setOf(id), AutoUploadManager.getInstance(project).hosts)
  }
}
