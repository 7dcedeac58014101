/*
 * Turns a Swift package project's Package.resolved pins and its dependency state file into
 * SwiftPackageData entries. readResolvedDependencies first reads the pins keyed by repository URL,
 * then reads the list of checked-out dependencies and joins each one to a pin through its
 * packageRef url. It keeps only those whose checkout directory under checkoutsRoot holds a
 * manifest. JSON or IO failures are logged and give empty lists instead of exceptions.
 * createUnresolvedData builds entries from a URL alone, with no manifest or version.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.nullize
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog.LOG
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * Reads the remote dependencies of a Swift package project: the resolved pins
 * and the manifests of the checked-out packages.
 */
class SwiftPackageManagerDependenciesManager(val project: Project) {
  companion object {
    /**
     * Used only when a pin has neither version nor branch, to shorten its revision hash.
     */
    private const val XCODE_REVISION_SHORT_HASH_LENGTH = 8

    /**
     * Obtained as a project-level service, so each project has one manager.
     */
    fun getInstance(project: Project): SwiftPackageManagerDependenciesManager = project.service()
  }

  /**
   * One Gson instance parses both the resolved file and the state file.
   */
  private val gson: Gson = GsonBuilder().create()

  /**
   * Looked up again on each access rather than cached.
   */
  val workspace: SwiftPackageManagerWorkspace
    get() = SwiftPackageManagerWorkspace.getInstance(project)

  /**
   * Reads the resolved packages ("pins") from the Package.resolved file.
   */
  private fun readResolvedPackages(swiftPackageProject: SwiftPackageProject): List<ResolvedPackage> {
    // A project without a resolved file has no pins, which yields an empty list.
    val resolvedDependenciesFile = swiftPackageProject.resolvedPackageFile ?: return emptyList()
    return try {
      val json = readFile(resolvedDependenciesFile)
      // The pins sit under the top-level "object" key. If the file could not be read or the key is
      // absent, Gson returns null here and the warning branch below runs.
      val obj = gson.fromJson(json, JsonObject::class.java)?.get("object")
      gson.fromJson(obj, ResolvedPackagesState::class.java)?.packages
                             ?: run {
                               LOG.warn("Failed to read resolved packages list from $resolvedDependenciesFile")
                               emptyList()
                             }
    }
    catch (e: JsonSyntaxException) {
      LOG.warn("Failed to read Package.resolved at $resolvedDependenciesFile", e)
      emptyList()
    }
  }

  /**
   * Logs and returns null on IOException, so callers treat an unreadable file like an empty one.
   */
  private fun readFile(file: File): String? {
    try {
      return FileUtil.loadFile(file)
    }
    catch (e: IOException) {
      LOG.warn(e)
      return null
    }
  }

  /**
   * Matches the checked-out dependencies with the resolved packages by URL and
   * creates data for those whose manifest is found.
   */
  fun readResolvedDependencies(swiftPackageProject: SwiftPackageProject): List<SwiftPackageData> {
    // associateBy keeps the last pin when two pins share a URL.
    val urlsToResolvedPackages = readResolvedPackages(swiftPackageProject).associateBy { it.url }
    // Without pins no dependency could match, so the state file is not read at all.
    if (urlsToResolvedPackages.isEmpty()) return emptyList()
    val downloadedDependencies = readDependenciesStateFile(swiftPackageProject)
    // mapNotNull drops dependencies that have no matching pin or no manifest on disk.
    val list = downloadedDependencies.mapNotNull { dependency ->
      val resolvedPackage = urlsToResolvedPackages[dependency.packageRef.url]
      createSwiftPackageData(resolvedPackage, swiftPackageProject, dependency)
    }
    LOG.debug("Read remote package dependencies: $list")
    return list
  }

  private fun createSwiftPackageData(
    resolvedPackage: ResolvedPackage?,
    swiftPackageProject: SwiftPackageProject,
    dependency: Dependency,
  ): SwiftPackageData? {
    if (resolvedPackage == null) return null
    val swiftPackageProjectRootDir = swiftPackageProject.checkoutsRoot
    // The dependency's subpath is resolved relative to the checkouts root.
    val ioFile = File(swiftPackageProjectRootDir, dependency.subPath)
    // Passing true refreshes the VFS, so a checkout created outside the IDE can still be found.
    val virtualFile = VfsUtil.findFileByIoFile(ioFile, true)
    // The manifest lookup runs inside a read action so that it may access the VFS from any thread.
    val manifest = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
      if (virtualFile == null || !virtualFile.isValid) {
        return@runReadAction null
      }
      SwiftPackageManifest.find(virtualFile)
    }
    if (manifest == null) return null
    // Version, then branch, then the short form of the revision hash
    val version = resolvedPackage.version ?: resolvedPackage.branch ?: resolvedPackage.revision?.take(XCODE_REVISION_SHORT_HASH_LENGTH)
    // A blank or all-space version becomes null. Every entry built here is marked resolved.
    return SwiftPackageData(resolvedPackage.name, resolvedPackage.url, manifest, version.nullize(nullizeSpaces = true), true)
  }

  /**
   * Reads the checked-out dependencies from the dependencies state file.
   */
  private fun readDependenciesStateFile(swiftPackageProject: SwiftPackageProject): List<Dependency> {
    val stateFile = swiftPackageProject.getDependenciesStateFile()
    // A missing state file is logged and treated as having no checked-out dependencies.
    if (!stateFile.isFile) {
      LOG.warn("Failed to read swift package dependencies state from $stateFile")
      return emptyList()
    }
    val dependenciesStateText = readFile(stateFile) ?: return emptyList()
    return try {
      // The state file nests its dependency list under the "object" key, which is mapped to obj.
      gson.fromJson(dependenciesStateText, DependenciesState::class.java)?.obj?.dependencies
                                             ?: run {
                                               LOG.warn("Failed to read dependencies from $stateFile")
                                               emptyList()
                                             }
    }
    catch (e: JsonSyntaxException) {
      LOG.warn("Failed to read $stateFile", e)
      emptyList()
    }
  }

  fun readPackageRootsForAllUrls(): Map<String, VirtualFile?> {
    val swiftPackageProject = workspace.swiftPackageProject
    val resolvedPackageDataList = swiftPackageProject?.allRemotePackageDependencies ?: emptyList()
    // When two dependencies share a URL, the last one wins. A value is null when an entry has no
    // manifest.
    return resolvedPackageDataList.associate { resolvedPackageData -> resolvedPackageData.url to resolvedPackageData.packageDir }
  }

  /**
   * Data of a dependency on a remote Swift package, resolved or not.
   */
  data class SwiftPackageData(
    @NlsSafe val name: String,
    val url: String,
    val manifest: VirtualFile?,
    @NlsSafe val versionString: String?,
    val isResolved: Boolean,
  ) {
    val packageDir: VirtualFile?
      get() = manifest?.parent

    /**
     * Both the manifest and its parent directory must exist and be valid. Data from
     * createUnresolvedData is never valid, because its manifest is null.
     */
    fun isValid() = (manifest?.isValid ?: false) && (packageDir?.isValid ?: false)

    companion object {
      fun createUnresolvedData(url: String): SwiftPackageData {
        val name = try {
                     // The name is the last path segment: a URL whose path is /org/Lib gives
                     // "Lib". A trailing slash leaves a blank segment, and a malformed URL throws;
                     // in both cases the whole URL is used as the name.
                     val path = URL(url).path
                     path.substringAfterLast("/").ifBlank { null }
                   }
                   catch (e: MalformedURLException) {
                     null
                   }
                   ?: url

        return SwiftPackageData(
          name = name,
          url = url,
          manifest = null,
          versionString = null,
          isResolved = false,
        )
      }
    }
  }

  /**
   * Simplified JSON models for the dependencies state file.
   */
  private data class DependenciesState(
    @SerializedName("object") val obj: DependenciesStateObject,
    val version: String,
  )

  private data class DependenciesStateObject(val dependencies: List<Dependency>)

  /**
   * In the state file, the repository URL is read from the "path" key.
   */
  private data class PackageRef(
    val name: String,
    @SerializedName("path") val url: String,
  )

  private data class Dependency(@SerializedName("subpath") val subPath: String, val packageRef: PackageRef)

  /**
   * Simplified JSON models for the Package.resolved file.
   */
  private data class ResolvedPackagesState(
    @SerializedName("pins") val packages: List<ResolvedPackage>,
  )

  /**
   * Maps the "package" and "repositoryURL" keys of a pin and exposes the fields of its nested
   * state.
   */
  private data class ResolvedPackage(
    @SerializedName("package") val name: String,
    @SerializedName("repositoryURL") val url: String,
    private val state: State,
  ) {
    val version: String?
      get() = state.version

    val branch: String?
      get() = state.branch

    val revision: String?
      get() = state.revision

    /**
     * Any of these fields may be absent from a pin, which is why createSwiftPackageData falls back
     * from one to the next.
     */
    private data class State(
      val version: String?,
      val branch: String?,
      val revision: String?,
    )
  }
}
