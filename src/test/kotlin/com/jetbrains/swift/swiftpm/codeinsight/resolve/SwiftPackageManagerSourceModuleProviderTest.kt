/*
 * Checks how SwiftPackageManagerSourceModuleProvider turns a resolve configuration into a module.
 * The configuration's unique id joins package, target, SDK and architecture with ###, and the
 * target is looked up in a workspace state set by hand here. A system target is expected to become
 * a module named after its module map, whose files are the headers that map lists. The manifest
 * target becomes a source module holding Package.swift, and an unknown target gives null.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Path

class SwiftPackageManagerSourceModuleProviderTest {
  /**
   * getUserData and putUserDataIfAbsent share one map per configuration, so data put on it can be
   * read back; other calls return null.
   */
  private fun configuration(project: Project, target: String): OCResolveConfiguration {
    val userData = HashMap<Any, Any?>()
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { _, m, args ->
      when (m.name) {
        "getProject" -> project
        "getUniqueId" -> "swiftpm-Tool###$target###macosx###x86_64"
        "getUserData" -> userData[args[0]]
        "putUserDataIfAbsent" -> userData.getOrPut(args[0]) { args[1] }
        else -> null
      }
    } as OCResolveConfiguration
  }

  @Test
  fun `system targets become their module map's module and the manifest its own module`(@TempDir dir: Path) {
    val root = dir.toFile()
    fun file(path: String, text: String = "") = File(root, path).apply { parentFile.mkdirs(); writeText(text) }
    val manifest = file("Package.swift")
    // The module map lists one header, shim.h, relative to the map's folder.
    file("Sources/CZlib/module.modulemap", "module CZlib {\n  header \"shim.h\"\n}\n")
    val shim = file("Sources/CZlib/shim.h")

    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val rootFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root)!!
    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    // Resolution does nothing here; products are placed under .build/debug.
    workspace.swiftPackageProject = object : SwiftPackageProject(project, rootFile, setOf(rootFile), File(root, ".build")) {
      override fun resolveDependencies(swiftPackageResolveListener: SwiftPackageManagerResolveListener, progressIndicator: ProgressIndicator) {}
      override fun getProductPath(targetInfo: SwiftPackageManifest.Target) = File(buildRoot, "debug/${targetInfo.name}")
      override val resolvedPackageFile: File? = null
    }
    val system = SwiftPackageManagerTargetId("Tool", "CZlib")
    // The state registers CZlib as a system target, maps its source folder to it and records the
    // manifest under the package name Tool.
    workspace.state = SwiftPackageManagerWorkspace.State(0).apply {
      name = "Tool"
      manifests["Tool"] = manifest
      systemTargetsIds.add(system)
      sourceRoots[File(root, "Sources/CZlib")] = system
    }
    val provider = SwiftPackageManagerSourceModuleProvider()

    val systemModule = provider.createModule(configuration(project, "CZlib"))!!
    assertEquals("CZlib", systemModule.name)
    // Paths are compared in canonical form, so symlinked temporary folders still match.
    assertEquals(listOf(shim.canonicalPath), systemModule.files.map { File(it.path).canonicalPath })

    // The manifest's target name comes from forManifest, so the test does not depend on how that
    // name is spelled.
    val manifestConfiguration = configuration(project, SwiftPackageManagerTargetId.forManifest("Tool").targetName)
    assertTrue(provider.isAvailable(manifestConfiguration))
    val manifestModule = provider.createModule(manifestConfiguration)!!
    assertEquals(listOf(manifest.canonicalPath), manifestModule.files.map { File(it.path).canonicalPath })
    assertTrue(manifestModule.isSourceModule)

    // "Missing" is in no part of the state, so no module is made.
    assertNull(provider.createModule(configuration(project, "Missing")))
  }
}
