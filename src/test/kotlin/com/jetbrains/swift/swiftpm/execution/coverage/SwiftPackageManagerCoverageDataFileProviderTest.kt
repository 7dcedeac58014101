/*
 * Checks the coverage data file provider picked for a package test run configuration with the
 * llvm-cov tool. The test opens a project on a temporary folder, installs a SwiftPackageProject
 * with build root .build and a workspace state naming the package Tool. It then expects a
 * SwiftPackageManagerCoverageDataFileProvider whose data path is .build/debug/codecov/Tool.json.
 * The existence check is expected to follow that file on disk, and deleteCoverageData to remove
 * it.
 */
package com.jetbrains.swift.swiftpm.execution.coverage

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfiguration
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfigurationType
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class SwiftPackageManagerCoverageDataFileProviderTest {
  @Test
  fun `a package test run finds, checks and deletes its codecov json under the build root`(@TempDir dir: Path) {
    val root = dir.toFile()
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val rootFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root)!!
    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    workspace.swiftPackageProject = object : SwiftPackageProject(project, rootFile, setOf(rootFile), File(root, ".build")) {
      override fun resolveDependencies(swiftPackageResolveListener: SwiftPackageManagerResolveListener, progressIndicator: ProgressIndicator) {}
      override fun getProductPath(targetInfo: SwiftPackageManifest.Target) = File(buildRoot, "debug/${targetInfo.name}")
      override val resolvedPackageFile: File? = null
    }
    // The package name Tool is what the expected Tool.json is named after.
    workspace.state = SwiftPackageManagerWorkspace.State(0).apply { name = "Tool" }
    // The configuration is named ToolTests, but the expected file carries the package name, not
    // this one.
    val configuration = SwiftPackageManagerTestRunConfiguration(project, SwiftPackageManagerTestRunConfigurationType(), "ToolTests")

    val env = CidrToolEnvironment()
    val provider = CidrCoverageDataFileProvider.getInstance(configuration, "llvm-cov")!!
    assertSame(SwiftPackageManagerCoverageDataFileProvider::class.java, provider.javaClass)
    val json = File(root, ".build/debug/codecov/Tool.json")
    assertEquals(json.path, provider.getLocalCoverageDataPath(configuration))
    // Nothing has been written yet, so no coverage data is expected.
    assertFalse(provider.isCoverageDataExist(configuration, env))
    // The codecov folder does not exist until this point.
    json.parentFile.mkdirs()
    json.writeText("{}")
    assertTrue(provider.isCoverageDataExist(configuration, env))
    provider.deleteCoverageData(configuration, env)
    assertFalse(json.exists())
  }
}
