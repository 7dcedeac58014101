/*
 * Writes a small CMake source tree with an executable and a static library and opens it with
 * CMakeProjectOpenProcessor. The first test opens the source folder, which generates into the
 * default Debug build directory. The second first runs a real cmake with Ninja and a Release build
 * type in a separate directory, then opens that directory's CMakeCache.txt. Both need cmake on the
 * path, and the second also needs Ninja. Assertions cover the workspace path, the target list and
 * kinds, sources, profile settings, and the resolve configuration the language side sees.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.idea.startApplication
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.project.CMakeResolveConfigurationToolchainProvider
import com.jetbrains.cidr.cpp.toolchains.project.ToolchainQueryResult
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Opening a folder (or a build directory's cache) runs CMake through the file API and fills the workspace's CMake model. */
class CMakeProjectOpenProcessorTest {
  /**
   * Returns the hello source directory. util is declared before hello, and only hello gets the
   * GREETING definition.
   */
  private fun writeProject(dir: Path): Path {
    val source = Files.createDirectories(dir.resolve("hello"))
    Files.writeString(source.resolve("CMakeLists.txt"),
                      "cmake_minimum_required(VERSION 3.10)\nproject(Hello CXX)\nadd_library(util STATIC util.cpp)\nadd_executable(hello main.cpp)\ntarget_compile_definitions(hello PRIVATE GREETING=1)\n")
    Files.writeString(source.resolve("main.cpp"), "int main() { return 0; }\n")
    Files.writeString(source.resolve("util.cpp"), "int util() { return 1; }\n")
    return source
  }

  @Test
  fun opensAFolderWithCMakeListsAndLoadsItsTargets(@TempDir dir: Path) {
    startApplication(emptyList())
    val processor = CMakeProjectOpenProcessor()
    // An empty directory without CMakeLists.txt must not be accepted.
    assertFalse(processor.canOpenProject(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir)!!))
    val source = writeProject(dir)
    val folder = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(source)!!
    assertTrue(processor.canOpenProject(folder))

    val project = processor.doOpenProject(folder, null, false)!!

    assertTrue(CMakeProjectOpenProcessor.opened(project))
    val workspace = CMakeWorkspace.getInstance(project)
    assertEquals(source, workspace.projectPath)
    // The expected order is hello then util, which is not the order the targets are declared in
    // CMakeLists.txt.
    assertEquals(listOf("hello", "util"), workspace.modelTargets.map { it.name })
    // Index 0 is hello, as the previous assertion shows; it has exactly one build configuration.
    val hello = workspace.modelTargets[0].buildConfigurations.single()
    assertEquals(CMakeConfiguration.TargetType.EXECUTABLE, hello.targetType)
    assertEquals(listOf(source.resolve("main.cpp").toFile().canonicalFile), hello.sources.map { it.canonicalFile })
    assertEquals(listOf("Debug"), workspace.model!!.configurationData.map { it.profileName })
    // Opening a folder uses the default Debug profile, whose build directory is cmake-build-debug
    // inside the source tree.
    assertTrue(Files.isRegularFile(source.resolve("cmake-build-debug/CMakeCache.txt")))
    // the language side gets the target's resolve configuration: its file's switches, and the profile's (default) toolchain
    val main = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(source.resolve("main.cpp"))!!
    val resolve = OCWorkspace.getInstance(project).getConfigurationsForFile(main).single()
    assertEquals("Debug", resolve.displayName)
    // The switches for main.cpp must include the definition from target_compile_definitions.
    assertTrue("-DGREETING=1" in resolve.getCompilerSettings(CLanguageKind.CPP, main).compilerSwitches!!.list)
    assertEquals(ToolchainQueryResult(null), CMakeResolveConfigurationToolchainProvider().getAssociatedToolchainNameInfo(resolve))
  }

  @Test
  fun opensTheCacheOfABuildDirectoryWithItsBuildTypeAndGenerator(@TempDir dir: Path) {
    startApplication(emptyList())
    val source = writeProject(dir)
    val build = Files.createDirectories(dir.resolve("out"))
    // Configures the source tree from the out directory with the Ninja generator and a Release
    // build type. Standard error is merged into standard output so that only one stream needs
    // draining.
    val cmake = ProcessBuilder("cmake", "-G", "Ninja", "-DCMAKE_BUILD_TYPE=Release", source.toString()).directory(build.toFile()).redirectErrorStream(true).start()
    // Output is read to the end before waiting, so a full pipe cannot stall cmake.
    cmake.inputStream.readAllBytes()
    // Waits up to two minutes; exitValue is called only after waitFor reports that the process
    // ended.
    assertTrue(cmake.waitFor(2, TimeUnit.MINUTES) && cmake.exitValue() == 0)
    val cache = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(build.resolve("CMakeCache.txt"))!!

    val project = CMakeProjectOpenProcessor().doOpenProject(cache, null, false)!!

    val workspace = CMakeWorkspace.getInstance(project)
    // Both sides are resolved to real paths, so symlinks in the temporary directory do not affect
    // the comparison.
    assertEquals(source.toRealPath(), workspace.projectPath.toRealPath())
    val profile = CMakeSettings.getInstance(project).profiles.single()
    assertEquals("Release", profile.buildType)
    // The profile takes the generator from the cache and stores it as a quoted -G option.
    assertEquals("-G \"Ninja\"", profile.generationOptions)
    assertEquals(build.toRealPath(), profile.generationDir!!.toPath().toRealPath())
    assertEquals(listOf("Release"), workspace.model!!.configurationData.map { it.profileName })
    assertEquals(listOf("hello", "util"), workspace.modelTargets.map { it.name })
    // read from the file API reply: the kind, sources and product of each target
    val hello = workspace.modelTargets[0].buildConfigurations.single()
    assertEquals(CMakeConfiguration.TargetType.EXECUTABLE, hello.targetType)
    assertEquals(listOf(source.resolve("main.cpp").toFile().canonicalFile), hello.sources.map { it.canonicalFile })
    // The executable's product file must be in the build directory given by the cache.
    assertEquals(build.resolve("hello").toFile().canonicalFile, hello.productFile?.canonicalFile)
    assertEquals(CMakeConfiguration.TargetType.STATIC_LIBRARY, workspace.modelTargets[1].buildConfigurations.single().targetType)
    // Opening from a cache must reuse the existing build directory and not create a default
    // profile directory in the source tree.
    assertFalse(Files.exists(source.resolve("cmake-build-release")))
    // A Ninja build file and no Makefile show that regeneration used the cache's generator and not
    // a default one.
    assertTrue(Files.exists(build.resolve("build.ninja")) && !Files.exists(build.resolve("Makefile")), "regenerated with the cache's generator")
  }
}
