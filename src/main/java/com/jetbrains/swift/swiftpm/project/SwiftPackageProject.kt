/*
 * Models a Swift package project: where its local package roots and build directory are, and which
 * remote dependencies it has, for the IDE's project model. Construction reads the resolved
 * dependencies once, and every later read refreshes allRemotePackageDependencies.
 * collectTargetsInfo fills a workspace state with targets from remote checkouts first, then from
 * local roots, then names it. collectRootsInfo builds content roots and excluded folders from the
 * same data. Subclasses supply dependency resolution, product paths and the resolved-package file.
 */
package com.jetbrains.swift.swiftpm.project

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerDependenciesManager
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionHelper
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManagerMainManifestHandler
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManagerManifestHandler
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import java.io.File

abstract class SwiftPackageProject(
  protected val project: Project,
  val projectDir: VirtualFile,
  val swiftPackageRoots: Set<VirtualFile>,
  val buildRoot: File,
  private val declaredRemotePackageDependencyUrls: Set<String> = emptySet()
) {
  protected val workspace = SwiftPackageManagerWorkspace.getInstance(project)

  protected companion object {
    const val DEFAULT_BUILD_CONFIGURATION = "debug"
  }

  /**
   * Remote packages are checked out under this directory, which collectRootsInfo keeps out of the
   * excluded folders.
   */
  val checkoutsRoot = File(buildRoot, "checkouts")

  /**
   * Before Swift 5.3, the dependencies state file was named `dependencies-state.json`.
   */
  @NlsSafe
  private val dependenciesStateFileName =
    if (SwiftCompilerSettings.getCompilerVersion().isOrGreaterThan(5, 3)) "workspace-state.json" else "dependencies-state.json"

  abstract fun resolveDependencies(swiftPackageResolveListener: SwiftPackageManagerResolveListener, progressIndicator: ProgressIndicator)

  abstract fun getProductPath(targetInfo: SwiftPackageManifest.Target): File

  abstract val resolvedPackageFile: File?

  fun getDependenciesStateFile(): File {
    return File(buildRoot, dependenciesStateFileName)
  }

  /**
   * Volatile so that a list replaced by any collect call is visible to other threads reading it.
   */
  @Volatile
  var allRemotePackageDependencies = emptyList<SwiftPackageManagerDependenciesManager.SwiftPackageData>()
    private set

  private fun collectAllRemotePackageDependencies(newResolvedDependencies: List<SwiftPackageManagerDependenciesManager.SwiftPackageData>): List<SwiftPackageManagerDependenciesManager.SwiftPackageData> {
    // Declared URLs with no resolved entry become placeholder entries. For example, declared {a,
    // b} and resolved [a] give [a, unresolved b].
    val unresolvedUrls = declaredRemotePackageDependencyUrls - newResolvedDependencies.map { it.url }

    return newResolvedDependencies + unresolvedUrls.map { SwiftPackageManagerDependenciesManager.SwiftPackageData.createUnresolvedData(it) }
  }

  init {
    // Runs after the fields above are initialized, so the dependency list is set before the
    // instance is first used.
    collectRemoteDependencyPackages()
  }

  fun collectTargetsInfo(
    newState: SwiftPackageManagerWorkspace.State,
    swiftPackageProject: SwiftPackageProject,
    progressIndicator: ProgressIndicator
  ) {
    // Remote packages go in before local roots; the state name is set last, once all main
    // manifests have been adopted.
    collectTargetsFromRemotePackageDependencies(newState, progressIndicator, swiftPackageProject)
    collectTargetsFromLocalPackageRoots(newState, swiftPackageProject, progressIndicator)
    setUpStateName(newState)
  }

  private fun setUpStateName(newState: SwiftPackageManagerWorkspace.State) {
    // Only one main manifest names the state; with none or several, the IDE project name is used.
    val packageName = newState.packageMainManifests.singleOrNull()?.name ?: project.name
    newState.name = packageName
  }

  open fun collectRootsInfo(info: OCRootsSynchronizer.RootsInfo) {
    with(info) {
      // Content roots are rebuilt from scratch on each call rather than merged.
      contentRoots.clear()
      swiftPackageRoots.mapTo(contentRoots) { VfsUtil.virtualToIoFile(it) }
      // Re-reads resolved dependencies; packages with no checkout directory add no root.
      collectRemoteDependencyPackages().mapNotNullTo(contentRoots) { it.packageDir?.let(VfsUtil::virtualToIoFile) }
      explicitExcludeFolders.add(File(buildRoot, "debug"))
      explicitExcludeFolders.add(File(buildRoot, "release"))
      // listFiles gives null when buildRoot is missing, so orEmpty leaves nothing to exclude in
      // that case.
      val files = buildRoot.listFiles { file -> file != checkoutsRoot }.orEmpty()
      explicitExcludeFolders.addAll(files)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SwiftPackageProject

    // Equality compares roots, build directory and state-file name only; projectDir and declared
    // URLs are ignored.
    if (swiftPackageRoots != other.swiftPackageRoots) return false
    if (buildRoot != other.buildRoot) return false
    if (dependenciesStateFileName != other.dependenciesStateFileName) return false

    return true
  }

  override fun hashCode(): Int {
    var result = buildRoot.hashCode()
    // Hashes root paths rather than the VirtualFile objects.
    result = 31 * result + swiftPackageRoots.mapTo(HashSet()) { it.path }.hashCode()
    result = 31 * result + dependenciesStateFileName.hashCode()
    return result
  }

  //////////////
  //
  // Private code
  //
  //////////////

  private fun collectTargetsFromLocalPackageRoots(newState: SwiftPackageManagerWorkspace.State,
                                                  swiftPackageProject: SwiftPackageProject,
                                                  progressIndicator: ProgressIndicator) {
    for (projectDirOrManifest in swiftPackageRoots) {
      val handler = SwiftPackageManagerMainManifestHandler(projectDirOrManifest, project)

      handler.adoptManifest(newState, progressIndicator, swiftPackageProject)
    }
  }

  private fun collectTargetsFromRemotePackageDependencies(workspaceState: SwiftPackageManagerWorkspace.State,
                                                          progressIndicator: ProgressIndicator,
                                                          swiftPackageProject: SwiftPackageProject) {
    for (packageInfo in collectRemoteDependencyPackages()) {
      // Dependencies without a manifest, such as placeholders for unresolved URLs, add no targets.
      val manifest = packageInfo.manifest ?: continue

      val execHelper = SwiftPackageManagerExecutionHelper.getInstance()
      // Package info for each remote manifest comes from the Swift package execution helper, then
      // goes to its handler to set up targets.
      val extPackageInfo = execHelper.resolveProjectInfo(project, manifest, progressIndicator)

      val handler = SwiftPackageManagerManifestHandler(manifest, project)

      handler.setUpTargets(workspaceState, extPackageInfo, swiftPackageProject)
    }
  }

  private fun collectRemoteDependencyPackages(): List<SwiftPackageManagerDependenciesManager.SwiftPackageData> {
    val result = SwiftPackageManagerDependenciesManager.getInstance(project).readResolvedDependencies(this)
    updateRemoteDependencies(result)
    return result
  }

  private fun updateRemoteDependencies(newResolvedPackageDependencies: List<SwiftPackageManagerDependenciesManager.SwiftPackageData>) {
    allRemotePackageDependencies = collectAllRemotePackageDependencies(newResolvedPackageDependencies)
  }
}
