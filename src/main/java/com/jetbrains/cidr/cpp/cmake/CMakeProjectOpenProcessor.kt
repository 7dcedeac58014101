/*
 * Opens a CMake project from a chosen CMakeLists.txt or CMakeCache.txt and records that it was
 * opened this way. createOpenProjectSpec checks the chosen file's directory for a CMakeCache.txt.
 * If one is there, that directory becomes the build directory and the cache supplies the
 * generator. When a default toolchain exists and the cache's home directory holds a
 * CMakeLists.txt, the cache also supplies the source directory and build type. doOpenProject
 * builds that spec, opens the project through the shared helper and marks it with OPENED_KEY. It
 * then adds one profile from the spec if the project has none and links the workspace to the
 * source directory.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.ProjectOpenFileHelper
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.cmake.CMakeProjectOpenProcessor.OpenProjectSpec
import com.jetbrains.cidr.cpp.cmake.model.CMakeCacheFile
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorSpec
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.util.toFlushedIoFile
import java.io.File
import java.nio.file.Paths

private val LOG = logger<CMakeProjectOpenProcessor>()
/**
 * Handed to the open helper together with SUPPORTED_FILES; its type matches the spec that
 * doOpenProject passes to openProject.
 */
private val DATA_KEY: Key<CMakeProjectOpenProcessor.OpenProjectSpec> = Key.create("CMAKE_FILE_TO_OPEN_KEY")

/**
 * doOpenProject sets this to true; cmakeProjectWasOpened treats a missing value as false.
 */
private val OPENED_KEY: Key<Boolean?> = Key.create("CMAKE_PROCESSOR_OPENED")

private val SUPPORTED_FILES = listOf("CMakeLists.txt", "CMakeCache.txt")

val cmakeProjectOpenHelper: ProjectOpenFileHelper<OpenProjectSpec> =
  ProjectOpenFileHelper<OpenProjectSpec>(SUPPORTED_FILES, DATA_KEY)

private suspend fun createOpenProjectSpec(virtualFile: VirtualFile): Pair<VirtualFile, OpenProjectSpec> {
  val selectedDir = virtualFile.getParent()
  // The cache lookup runs under a read action, and only if the parent is still a valid directory,
  // so only a cache next to the chosen file counts.
  val cacheVFile = readAction {
    if (selectedDir.isValid() && selectedDir.isDirectory()) selectedDir.findChild("CMakeCache.txt") else null
  }

  // By default the chosen file's own directory is the source, with no build directory, build type
  // or generator; the cache branch below may replace these.
  var cmakeListsFile = virtualFile
  var sourceDir = selectedDir!!.toFlushedIoFile()
  var buildDir: File? = null
  var buildType: String? = null
  var generator: CMakeGeneratorSpec? = null

  cacheVFile?.let {
    if (LOG.isTraceEnabled) {
      LOG.trace("Found CMake cache file $it")
    }

    // Once a cache is found, the selected directory is the build directory even if reading the
    // cache fails afterwards.
    buildDir = selectedDir.toFlushedIoFile()

    try {
      val cacheFile = CMakeCacheFile(it.toFlushedIoFile(), it.getCharset().name())
      generator = CMakeGeneratorSpec.readGeneratorFromCMakeCache(cacheFile)

      val toolchain = CPPToolchains.getInstance().getDefaultToolchain()
      if (LOG.isTraceEnabled) {
        LOG.trace("Default toolchain: $toolchain")
      }

      if (toolchain != null) {
        val env = CPPEnvironment(toolchain)
        // CMAKE_HOME_DIRECTORY is mapped to a local path through the default toolchain's
        // environment; without a toolchain the source stays the selected directory.
        val sourceDirPathFromCache = cacheFile.getVariableValue("CMAKE_HOME_DIRECTORY")?.let { env.toLocalPath(it) }

        sourceDirPathFromCache?.let {
          sourceDirPathFromCache ->
          val cmakeListsFileFromCache =
            VirtualFileManager.getInstance().refreshAndFindFileByNioPath(Paths.get(sourceDirPathFromCache, "CMakeLists.txt"))

          // The source directory, CMakeLists.txt and build type switch to the cache's only if a
          // CMakeLists.txt exists there; a cache in /b naming /src makes /src the source and /b
          // the build directory.
          cmakeListsFileFromCache?.let {
            sourceDir = File(sourceDirPathFromCache)
            cmakeListsFile = cmakeListsFileFromCache
            buildType = cacheFile.getVariableValue("CMAKE_BUILD_TYPE")
          }
        }
      }
    }
    catch (e: CMakeException) {
      // An unreadable cache is logged, and the spec keeps whatever was set before the failure,
      // such as the build directory or generator.
      CPPLog.LOG.warn(e)
    }
  }

  return Pair(cmakeListsFile, CMakeProjectOpenProcessor.OpenProjectSpec(sourceDir, buildDir, buildType, generator))
}


fun cmakeProjectWasOpened(project: Project): Boolean {
  return project.getUserData(OPENED_KEY) == true
}

/**
 * Opens a project from a CMakeLists.txt or a CMakeCache.txt, or from a directory holding one, and
 * links its CMake workspace; a build directory found with the cache becomes the directory of the
 * project's profile, with the cache's build type and generator (else the presets or the default
 * profile give the profiles).
 */
class CMakeProjectOpenProcessor : CidrProjectOpenProcessor(cmakeProjectOpenHelper) {
  /**
   * Carries the source directory to link, plus the optional build directory, build type and
   * generator read from a cache.
   */
  data class OpenProjectSpec(val sourceDir: File, val buildDir: File?, val buildType: String?, val generator: CMakeGeneratorSpec?)

  override fun doOpenProject(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
    val file = cmakeProjectOpenHelper.findSupportedSubFile(virtualFile) ?: return null
    /**
     * Runs the suspending spec creation, including its read action, blocking while staying
     * cancellable.
     */
    val (cmakeListsFile, spec) = runBlockingCancellable { createOpenProjectSpec(file) }
    /**
     * The CMakeLists.txt that gets opened may come from the cache's home directory rather than the
     * chosen directory.
     */
    val project = cmakeProjectOpenHelper.openProject(cmakeListsFile, projectToClose, forceOpenInNewFrame, spec) ?: return null
    project.putUserData(OPENED_KEY, true)
    val settings = CMakeSettings.getInstance(project)
    /**
     * A profile is added only when a build directory was found and the project has no profiles, so
     * existing profiles are left as they are.
     */
    if (spec.buildDir != null && settings.profiles.isEmpty()) {
      // A missing or empty build type from the cache falls back to DEFAULT_BUILD_TYPE, which also
      // becomes the profile name.
      val buildType = spec.buildType?.ifEmpty { null } ?: DEFAULT_BUILD_TYPE
      // The cache's generator is kept, so CMake regenerates that build directory with it.
      val generatorOption = spec.generator?.takeIf { it != CMakeGeneratorSpec.NONE }?.let { "-G \"${it.generatorType.name}\"" }
      settings.profiles = listOf(CMakeSettings.Profile(buildType, buildType = buildType, generationOptions = generatorOption, generationDir = spec.buildDir))
    }
    LOG.info("Opening CMake project ${spec.sourceDir}")
    /**
     * The workspace links the spec's source directory, which is the cache's home directory when
     * that was resolved.
     */
    CMakeWorkspace.getInstance(project).linkCMakeProject(spec.sourceDir)
    return project
  }

  companion object {
    /** Whether this processor opened the project. */
    @JvmStatic
    fun opened(project: Project): Boolean = cmakeProjectWasOpened(project)
  }
}
