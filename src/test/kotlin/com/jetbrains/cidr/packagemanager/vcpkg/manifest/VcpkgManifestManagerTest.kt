/*
 * Checks that VcpkgManifestManager reads a project's vcpkg.json dependencies in string and object
 * form, and that installing a listed package rewrites its entry. The manager reads the manifest
 * asynchronously after construction, so the test polls packages until they are set. install
 * returns a task, which runs here with an empty progress indicator. The in-memory list is updated
 * by the time it returns, while the file is polled for the new text.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.manifest

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.parser.VcpkgOutputParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class VcpkgManifestManagerTest {
  @Test
  fun theManifestDependenciesAreReadInBothFormsAndAnInstallRewritesTheEntry(@TempDir dir: Path) {
    dir.resolve("vcpkg.json").writeText(
      """{"name": "app", "dependencies": ["zlib", {"name": "fmt", "version>=": "10.1#2"}, {"version>=": "1"}, 3]}""")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)

    val manager = VcpkgManifestManager(project)
    val deadline = System.currentTimeMillis() + 60000
    while (manager.packages.get() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)

    val packages = manager.packages.get()!!
    // Sorted by name; the zlib string entry has no version, which prints as "null".
    assertEquals(listOf("fmt", "zlib"), packages.map { it.name })
    assertEquals(listOf("10.1#2", "null"), packages.map { it.version.toString() })

    // Installing a listed package replaces its entry, in the object form when it has a version or a comment.
    manager.install(listOf(DisplayableDependencyPackage("zlib", VcpkgOutputParser.parseVersionWithPort("1.3")) to "compression"))
      .invoke(EmptyProgressIndicator())
    assertEquals(listOf("fmt" to "10.1#2", "zlib" to "1.3"), manager.packages.get()!!.map { it.name to it.version.toString() })
    val written = """{"name":"zlib","version>=":"1.3","${'$'}comment":"compression"}"""
    // Whitespace is removed before comparing, so the layout of the written JSON does not matter;
    // the wait gets a further minute past the first deadline.
    while (!dir.resolve("vcpkg.json").readText().replace(Regex("\\s"), "").contains(written) && System.currentTimeMillis() < deadline + 60000) Thread.sleep(20)
    // zlib appears once: its entry was replaced, not added next to the old string.
    assertEquals(1, Regex("\"zlib\"").findAll(dir.resolve("vcpkg.json").readText()).count())
    assertTrue(dir.resolve("vcpkg.json").readText().replace(Regex("\\s"), "").contains(written))
  }
}
