package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.ProjectOpenFileHelper
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.cmake.CMakeProjectOpenProcessor.OpenProjectSpec
import com.jetbrains.cidr.cpp.cmake.model.CMakeCacheFile
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorSpec
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.util.toFlushedIoFile
import java.io.File
import java.nio.file.Paths

private val LOG = logger<CMakeProjectOpenProcessor>()
private val DATA_KEY: Key<CMakeProjectOpenProcessor.OpenProjectSpec> = Key.create("CMAKE_FILE_TO_OPEN_KEY")

private val OPENED_KEY: Key<Boolean?> = Key.create("CMAKE_PROCESSOR_OPENED")

private val SUPPORTED_FILES = listOf("CMakeLists.txt", "CMakeCache.txt")

val cmakeProjectOpenHelper: ProjectOpenFileHelper<OpenProjectSpec> =
  ProjectOpenFileHelper<OpenProjectSpec>(SUPPORTED_FILES, DATA_KEY)

/**
 * Builds the open spec for a selected CMakeLists.txt or CMakeCache.txt. A cache beside the
 * selected file makes its directory the build dir.
 */
private suspend fun createOpenProjectSpec(virtualFile: VirtualFile): Pair<VirtualFile, OpenProjectSpec> {
  val selectedDir = virtualFile.getParent()
  val cacheVFile = readAction {
    if (selectedDir.isValid() && selectedDir.isDirectory()) selectedDir.findChild("CMakeCache.txt") else null
  }

  var cmakeListsFile = virtualFile
  var sourceDir = selectedDir!!.toFlushedIoFile()
  var buildDir: File? = null
  var buildType: String? = null
  var generator: CMakeGeneratorSpec? = null

  cacheVFile?.let {
    if (LOG.isTraceEnabled) {
      LOG.trace("Found CMake cache file $it")
    }

    buildDir = selectedDir.toFlushedIoFile()

    try {
      val cacheFile = CMakeCacheFile(it.toFlushedIoFile(), it.getCharset().name())
      generator = CMakeGeneratorSpec.readGeneratorFromCMakeCache(cacheFile)

      // Without a default toolchain the cache path cannot be mapped to a local path, so only the
      // build dir and generator come from the cache.
      val toolchain = CPPToolchains.getInstance().getDefaultToolchain()
      if (LOG.isTraceEnabled) {
        LOG.trace("Default toolchain: $toolchain")
      }

      if (toolchain != null) {
        val env = CPPEnvironment(toolchain)
        val sourceDirPathFromCache = env.toLocalPath(cacheFile.getVariableValue("CMAKE_HOME_DIRECTORY"))

        sourceDirPathFromCache?.let {
          sourceDirPathFromCache ->
          val cmakeListsFileFromCache =
            VirtualFileManager.getInstance().refreshAndFindFileByNioPath(Paths.get(sourceDirPathFromCache, "CMakeLists.txt"))

          // CMakeLists file, source dir and build type come from the cache only when
          // CMAKE_HOME_DIRECTORY resolves to a directory holding a CMakeLists.txt. Otherwise the
          // selected file and its parent stay in use.
          cmakeListsFileFromCache?.let {
            sourceDir = File(sourceDirPathFromCache)
            cmakeListsFile = cmakeListsFileFromCache
            buildType = cacheFile.getVariableValue("CMAKE_BUILD_TYPE")
          }
        }
      }
    }
    catch (e: CMakeException) {
      CPPLog.LOG.warn(e)
    }
  }

  return Pair(cmakeListsFile, CMakeProjectOpenProcessor.OpenProjectSpec(sourceDir, buildDir, buildType, generator))
}


fun cmakeProjectWasOpened(project: Project): Boolean {
  // A flag that is unset (null) counts as not opened.
  return project.getUserData(OPENED_KEY) == true
}
