package com.jetbrains.cidr.execution.debugger.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.SwiftCompilerSettings
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

open class AppCodeLLDBDriverConfiguration(
  val project: Project,
  config: OCResolveConfiguration?
) : XcodeLLDBDriverConfiguration(getToolchainVersion(config)) {
  /**
   * Path of the system /var link and the relative target that link is expected to point to.
   */
  companion object {
    private const val varPath = "/var"
    private const val privateVarPath = "private/var"

    /**
     * @param sourcePath: a path that may be resolved
     * @param unresolvedProjectPaths: a list of all projects root directories
     * @param skipProjectPathsResolve: indicates if project paths list was already resolved before to save time
     *
     * This methods runs over all the elements of the sourcePath, and if path doest belong to any of the project directories,
     * it will resolve this symlink.
     *
     *@return new path, that is ready for LLDB consumption and can be correctly matched up with path from the project model.
     */
    fun resolveSymlinks(sourcePath: String, unresolvedProjectPaths: List<String>, skipProjectPathsResolve: Boolean = false): String {
      // Built one component at a time; the first element of the split path is dropped and every
      // component is prefixed with the separator.
      var result = ""
      val projectPaths = if (skipProjectPathsResolve) {
        unresolvedProjectPaths
      } else {
        // Project roots are resolved the same way so they can be compared with the partly resolved
        // path.
        unresolvedProjectPaths.map { resolveSymlinks(it, emptyList()) }
      }
      for (component in FileUtil.splitPath(sourcePath).drop(1)) {
        val withNextComponent = result + File.separator + component
        val path = Paths.get(withNextComponent)
        if (Files.isSymbolicLink(path)) {
          val symLink = Files.readSymbolicLink(path).toString()
          // if we are inside the project, or this is the /var -> private/var link, then dont care about symlinks
          if (projectPaths.any { FileUtil.isAncestor(it, withNextComponent, true) } ||
              withNextComponent == varPath && symLink == privateVarPath) {

            result = withNextComponent
          }
          else if (FileUtil.isAbsolute(symLink)) {
            // An absolute target replaces everything built so far; a relative one is appended to
            // it.
            result = symLink
          }
          else {
            result += File.separator + symLink
          }
        }
        else {
          result = withNextComponent
        }
      }

      // resolve symlink once again, if we modified anything
      return if (result != sourcePath) resolveSymlinks(result, projectPaths, true) else result
    }

    fun getToolchainVersion(configuration: OCResolveConfiguration?): String? {
      // No toolchain version is given without a configuration, before Xcode 8, or when the
      // configured Swift major.minor equals the compiler default.
      if (configuration == null || Xcode.getVersion().lessThan(8)) return null
      val defaultVersion = SwiftCompilerSettings.getCompilerVersion()
      val configuredVersion = SwiftCompilerSettings.getSwiftVersion(configuration)
      if (configuredVersion.compareTo(defaultVersion.major, defaultVersion.minor) == 0) return null
      // Only major and minor are kept, with the patch set to 0.
      return Version.toCompactString(configuredVersion.major, configuredVersion.minor, 0)
    }
  }

  private fun resolveSymlinks(sourcePath: String) : String {
    // Project base directories are read under a read action.
    val projectPaths = ApplicationManager.getApplication().runReadAction(Computable {
      val projects = XcodeMetaData.getInstance(project).allProjects
      return@Computable projects.map { it.baseDir.path }
    })

    return resolveSymlinks(sourcePath, projectPaths)
  }

  /**
   * Uses the first reference that resolves to a path, falling back to the given path; either way
   * symlinks are resolved afterwards.
   */
  override fun convertToProjectModelPath(absolutePath: String?): String? {
    var resultPath: String? = null
    ApplicationManager.getApplication().runReadAction {
      // A disposed project is skipped, leaving the given path to be used.
      if (!project.isDisposed) {
        val file = VfsUtil.findFileByIoFile(File(absolutePath), false)
        val allReferences = XcodeMetaData.getInstance(project).findAllReferences(file)

        for (ref in allReferences) {
          resultPath = ref.resolvePath() ?: continue
          break
        }
      }
    }
    // Throws if absolutePath was null and no reference resolved.
    return resolveSymlinks((resultPath ?: absolutePath)!!)
  }

  override fun disableASLR(): Boolean = true
}
