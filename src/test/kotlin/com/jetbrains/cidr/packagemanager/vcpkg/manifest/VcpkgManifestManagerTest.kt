package com.jetbrains.cidr.packagemanager.vcpkg.manifest

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class VcpkgManifestManagerTest {
  @Test
  fun theManifestDependenciesAreReadInBothForms(@TempDir dir: Path) {
    dir.resolve("vcpkg.json").writeText(
      """{"name": "app", "dependencies": ["zlib", {"name": "fmt", "version>=": "10.1#2"}, {"version>=": "1"}, 3]}""")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)

    val manager = VcpkgManifestManager(project)
    val deadline = System.currentTimeMillis() + 5000
    while (manager.packages.get() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)

    val packages = manager.packages.get()!!
    assertEquals(listOf("fmt", "zlib"), packages.map { it.name })
    assertEquals(listOf("10.1#2", "null"), packages.map { it.version.toString() })
  }
}
