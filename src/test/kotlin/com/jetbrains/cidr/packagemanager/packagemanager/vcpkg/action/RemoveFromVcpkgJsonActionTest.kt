/*
 * Checks that RemoveFromVcpkgJsonAction rewrites the project's vcpkg.json without the given
 * package. The manifest holds both dependency forms, plain strings and an object with a version
 * constraint, and the object entry is the one removed. The test waits for queued background tasks
 * before acting and then polls the file for up to a minute, because the rewrite lands
 * asynchronously.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class RemoveFromVcpkgJsonActionTest {
  @Test
  fun theActionRemovesTheGivenPackageFromTheProjectManifest(@TempDir dir: Path) {
    val manifest = dir.resolve("vcpkg.json")
    manifest.writeText("""{"name": "app", "dependencies": ["zlib", {"name": "fmt", "version>=": "10.1"}, "boost"]}""")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val executor = VcpkgExecutorService.getInstance(project).getExecutor(VCPKGPackageManager("main", dir.resolve("vcpkg")))
    // the user acts on the manifest once it is read: a first read that comes after the removal would write the old one back
    BackgroundTaskQueue.waitForQueuedTasks()

    RemoveFromVcpkgJsonAction(executor, listOf(DisplayableDependencyPackage("fmt", null))).run()

    val deadline = System.currentTimeMillis() + 60000
    var text = manifest.readText()
    // Polls every 20 ms until fmt is gone and boost is still present, or the deadline passes; the
    // assertion below reports whatever was read last.
    while ((text.contains("fmt") || !text.contains("boost")) && System.currentTimeMillis() < deadline) text = manifest.readText().also { Thread.sleep(20) }
    // Takes each quoted word after the dependencies key, so an object entry left behind would add
    // "name" and its package to the list.
    val dependencies = Regex("\"(\\w+)\"").findAll(text.substringAfter("dependencies")).map { it.groupValues[1] }.toList()
    assertEquals(listOf("zlib", "boost"), dependencies)
  }
}
