/*
 * Lays out an empty Swift package in a temporary folder and starts the application. It then opens
 * a project there, parses a version 5 manifest from JSON and runs setUpTargets into a fresh
 * workspace state. Afterwards it checks the state's maps: target kinds, the targets of each
 * package, C headers, source roots and manifests. The JSON gives no paths or sources, so every
 * answer depends on the files laid out on disk.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget.TargetType
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class SwiftPackageManagerManifestHandlerTest {
  @Test
  fun `targets get their kinds, source roots and C headers`(@TempDir dir: Path) {
    val root = dir.toFile()
    // Makes the parent folders and an empty file, and returns the File so it can be compared with
    // what the handler stores.
    fun file(path: String) = File(root, path).apply { parentFile.mkdirs(); writeText("") }
    file("Package.swift")
    file("Sources/App/main.swift")
    file("Sources/Lib/Lib.swift")
    // In the fixture, App's main.swift and CLib's include/CLib.h are the only things that set
    // those targets apart from Lib.
    val header = file("Sources/CLib/include/CLib.h")
    file("Tests/AppTests/AppTests.swift")
    // Every target has a null path, so the handler has to find each folder itself; the test target
    // is expected at Tests/AppTests.
    val json = """
      {"name": "Tool", "pkgConfig": null, "providers": null, "dependencies": [], "products": [],
       "targets": [
         {"name": "App", "type": "regular", "dependencies": [], "path": null, "providers": null, "sources": null, "exclude": []},
         {"name": "Lib", "type": "regular", "dependencies": [], "path": null, "providers": null, "sources": null, "exclude": []},
         {"name": "CLib", "type": "regular", "dependencies": [], "path": null, "providers": null, "sources": null, "exclude": []},
         {"name": "AppTests", "type": "test", "dependencies": [], "path": null, "providers": null, "sources": null, "exclude": []}
       ]}
    """.trimIndent()

    // The application has to be running before ProjectManager and LocalFileSystem are asked for.
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The VFS is refreshed so that it sees the manifest just written; if the file is not found, !!
    // fails the test.
    val manifest = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(root, "Package.swift"))!!
    // This project does nothing when resolving dependencies and has no resolved-package file, so
    // setting up the targets needs no package resolution.
    val packageProject = object : SwiftPackageProject(project, manifest.parent, setOf(manifest.parent), File(root, ".build")) {
      override fun resolveDependencies(swiftPackageResolveListener: SwiftPackageManagerResolveListener, progressIndicator: ProgressIndicator) {}
      override fun getProductPath(targetInfo: SwiftPackageManifest.Target) = File(buildRoot, "debug/${targetInfo.name}")
      override val resolvedPackageFile: File? = null
    }
    val state = SwiftPackageManagerWorkspace.State(0)

    SwiftPackageManagerManifestHandler(manifest, project).setUpTargets(state, SwiftPackageManifestV5.Parser.fromJson(json), packageProject)

    // Targets are keyed by name here, so a wrong kind for any one of the four targets shows up in
    // the map.
    assertEquals(mapOf("App" to TargetType.EXECUTABLE, "Lib" to TargetType.LIBRARY, "CLib" to TargetType.LIBRARY, "AppTests" to TargetType.TEST),
                 state.targets.values.associate { it.name to it.type })
    // The set of targets is keyed by the package name from the manifest, not by the folder name.
    assertEquals(setOf("App", "Lib", "CLib", "AppTests"), state.packageTargets["Tool"])
    assertEquals(header, state.cTargetsHeaders["CLib"])
    assertEquals(SwiftPackageManagerTargetId("Tool", "AppTests"), state.sourceRoots[File(root, "Tests/AppTests")])
    assertEquals(File(root, "Package.swift"), state.manifests["Tool"])
  }
}
