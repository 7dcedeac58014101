/*
 * Checks that UpgradeBaselineAction writes a package's new version into vcpkg.json in place of its
 * old constraint. The fmt entry is in object form with a version and a $comment; the action
 * receives fmt at 11.0.2 and runs. Because the write may land after run returns, the test polls
 * the file for up to a minute until the new version appears.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersion.VCPKGNumericVersion
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class UpgradeBaselineActionTest {
  @Test
  fun theUpgradedVersionReplacesTheManifestEntryKeepingItsComment(@TempDir dir: Path) {
    val manifest = dir.resolve("vcpkg.json")
    // ${'$'} puts a literal dollar sign into a raw string, so the key written to the file is
    // $comment.
    manifest.writeText("""{"name": "app", "dependencies": ["zlib", {"name": "fmt", "version>=": "10.1", "${'$'}comment": "fmt hints"}]}""")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val executor = VcpkgExecutorService.getInstance(project).getExecutor(VCPKGPackageManager("main", dir.resolve("vcpkg")))

    // A numeric version without a port version, so the manifest should get the plain 11.0.2.
    UpgradeBaselineAction(executor, listOf(DisplayableDependencyPackage("fmt", VCPKGVersionWithPort(VCPKGNumericVersion("11.0.2"))))).run()

    val deadline = System.currentTimeMillis() + 60000
    var text = manifest.readText()
    // Polls every 20 ms until 11.0.2 appears or a minute passes; the assertion below then shows
    // the last text read.
    while (!text.contains("11.0.2") && System.currentTimeMillis() < deadline) text = manifest.readText().also { Thread.sleep(20) }
    // the new version in place of the old one, the entry's comment and the other dependency kept
    assertTrue(text.contains("11.0.2") && !text.contains("10.1") && text.contains("fmt hints") && text.contains("zlib"), text)
  }
}
