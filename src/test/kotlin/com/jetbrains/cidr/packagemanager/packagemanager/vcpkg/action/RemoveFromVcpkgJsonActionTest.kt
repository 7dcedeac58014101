package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.idea.startApplication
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
  fun theActionRemovesTheGivenPackagesFromTheProjectManifest(@TempDir dir: Path) {
    val manifest = dir.resolve("vcpkg.json")
    manifest.writeText("""{"name": "app", "dependencies": ["zlib", {"name": "fmt", "version>=": "10.1"}, "boost"]}""")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val executor = VcpkgExecutorService.getInstance(project).getExecutor(VCPKGPackageManager("main", dir.resolve("vcpkg")))

    RemoveFromVcpkgJsonAction(executor, listOf(DisplayableDependencyPackage("zlib", null), DisplayableDependencyPackage("fmt", null))).run()

    val deadline = System.currentTimeMillis() + 60000
    while (Regex("zlib|fmt").containsMatchIn(manifest.readText()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    val dependencies = Regex("\"(\\w+)\"").findAll(manifest.readText().substringAfter("dependencies")).map { it.groupValues[1] }.toList()
    assertEquals(listOf("boost"), dependencies)
  }
}
