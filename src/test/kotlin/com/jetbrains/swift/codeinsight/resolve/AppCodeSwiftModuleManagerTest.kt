/*
 * Opens a project in a temporary folder holding an empty `Package.swift`. The SwiftPM workspace's
 * package project is replaced by a stub, and the workspace state names the package `Tool`. The
 * project's `SwiftModuleManager` is then queried through a proxy resolve configuration. The test
 * checks product module naming, that a source module is found and returned as the same instance
 * again, and that a dotted name resolves only through a module map.
 */
package com.jetbrains.swift.codeinsight.resolve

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
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Path

class AppCodeSwiftModuleManagerTest {
  /**
   * The unique id follows the SwiftPM form built from the given target. User data lives in a
   * per-proxy map, so values the manager stores on the configuration are read back. Equality is by
   * identity, and every other call returns null.
   */
  private fun configuration(project: Project, target: String, displayName: String): OCResolveConfiguration {
    val userData = HashMap<Any, Any?>()
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { proxy, m, args ->
      when (m.name) {
        "getProject" -> project
        "getUniqueId" -> "swiftpm-Tool###$target###macosx###x86_64"
        "getDisplayName" -> displayName
        "getHeaderSearchRoots" -> emptyList<Any>()
        "getUserData" -> userData[args[0]]
        "putUserData" -> { userData[args[0]] = args[1]; null }
        "putUserDataIfAbsent" -> userData.getOrPut(args[0]) { args[1] }
        "equals" -> proxy === args[0]
        "hashCode" -> System.identityHashCode(proxy)
        else -> null
      }
    } as OCResolveConfiguration
  }

  @Test
  fun `the project's Swift module manager names SwiftPM modules and finds dotted names only as module-map submodules`(@TempDir dir: Path) {
    val root = dir.toFile()
    // Registered below as the manifest of `Tool`.
    val manifest = File(root, "Package.swift").apply { writeText("") }

    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val rootFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root)!!
    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    // Dependency resolution does nothing, there is no resolved package file, and each target's
    // product lies under `.build/debug/<target name>`.
    workspace.swiftPackageProject = object : SwiftPackageProject(project, rootFile, setOf(rootFile), File(root, ".build")) {
      override fun resolveDependencies(swiftPackageResolveListener: SwiftPackageManagerResolveListener, progressIndicator: ProgressIndicator) {}
      override fun getProductPath(targetInfo: SwiftPackageManifest.Target) = File(buildRoot, "debug/${targetInfo.name}")
      override val resolvedPackageFile: File? = null
    }
    // The package is named `Tool` and mapped to the manifest file created above.
    workspace.state = SwiftPackageManagerWorkspace.State(0).apply {
      name = "Tool"
      manifests["Tool"] = manifest
    }

    val manager = SwiftModuleManager.getInstance(project)
    assertTrue(manager is AppCodeSwiftModuleManager)

    // A SwiftPM configuration's product module is named after the configuration.
    val configuration = configuration(project, SwiftPackageManagerTargetId.forManifest("Tool").targetName, "Tool (macOS)")
    // The product module takes the configuration's display name, not the target name.
    assertEquals("Tool (macOS)", manager.getProductModuleName(configuration))

    val module = manager.getModule(configuration, "Package", false)!!
    assertTrue(module.isSourceModule)
    // A second lookup returns the same module instance.
    assertSame(module, manager.getModule(configuration, "Package", false))
    // "Package.Sub": the top-level module is a source module of this configuration, but no module map declares the submodule.
    assertNull(manager.getModule(configuration, "Package.Sub", false))
  }
}
