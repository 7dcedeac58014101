/*
 * Checks how readResolvedDependencies pairs the checked-out packages with the pins in
 * Package.resolved. The dependencies state file lists each checkout with its subpath under
 * .build/checkouts. Each pin carries a package name, a revision and maybe a version. A pin with a
 * version is expected to show that version, and a pin with only a revision shows the revision's
 * first eight characters. A SwiftPackageProject subclass with no-op resolution supplies the root,
 * the build root and the resolved file.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class SwiftPackageManagerDependenciesManagerTest {
  @Test
  fun `checked-out dependencies are matched with the resolved pins`(@TempDir dir: Path) {
    val root = dir.toFile()
    // Local helper that creates missing parent folders before it writes the file.
    fun file(path: String, text: String = "") = File(root, path).apply { parentFile.mkdirs(); writeText(text) }
    file("Package.swift")
    // Only lib and tools get checkout folders; gone has neither a folder nor a pin and is expected
    // to be left out.
    file(".build/checkouts/lib/Package.swift")
    file(".build/checkouts/tools/Package.swift")
    val resolved = file("Package.resolved", """
      {"object": {"pins": [
        {"package": "Lib", "repositoryURL": "https://example.org/lib.git", "state": {"branch": null, "revision": "1111111aaaa", "version": "1.2.0"}},
        {"package": "Tools", "repositoryURL": "https://example.org/tools.git", "state": {"branch": null, "revision": "2222222bbbbbbbb", "version": null}}
      ]}, "version": 1}
    """.trimIndent())

    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val projectDir = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root)!!
    // The anonymous subclass fixes .build as the build root and points resolvedPackageFile at the
    // file written above.
    val packageProject = object : SwiftPackageProject(project, projectDir, setOf(projectDir), File(root, ".build")) {
      override fun resolveDependencies(swiftPackageResolveListener: SwiftPackageManagerResolveListener, progressIndicator: ProgressIndicator) {}
      override fun getProductPath(targetInfo: SwiftPackageManifest.Target) = File(buildRoot, targetInfo.name)
      override val resolvedPackageFile: File = resolved
    }
    // The state file's location comes from the project; mkdirs makes sure its folder exists before
    // writing.
    packageProject.getDependenciesStateFile().apply { parentFile.mkdirs() }.writeText("""
      {"object": {"dependencies": [
        {"packageRef": {"name": "lib", "path": "https://example.org/lib.git"}, "subpath": "lib"},
        {"packageRef": {"name": "tools", "path": "https://example.org/tools.git"}, "subpath": "tools"},
        {"packageRef": {"name": "gone", "path": "https://example.org/gone.git"}, "subpath": "gone"}
      ]}, "version": "4"}
    """.trimIndent())

    val dependencies = SwiftPackageManagerDependenciesManager.getInstance(project).readResolvedDependencies(packageProject)

    // Tools has no version, so its revision 2222222bbbbbbbb is expected to shorten to 2222222b,
    // its first eight characters.
    assertEquals(listOf(Triple("Lib", "1.2.0", File(root, ".build/checkouts/lib")), Triple("Tools", "2222222b", File(root, ".build/checkouts/tools"))),
                 dependencies.map { Triple(it.name, it.versionString, File(it.packageDir!!.path)) })
  }
}
