package com.jetbrains.cmake.documentation

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The CMake documentation pages installed beside CMake: the html folder of a cmake* folder in share/doc or doc of the
 * installation prefix of [cmakeExecutable] (the cmake on the PATH), as Debian's cmake-doc and CMake's own archives lay
 * them out.
 */
class CMakeInstalledDocumentationProvider(
  private val cmakeExecutable: () -> File? = { PathEnvironmentVariableUtil.findInPath("cmake") }
) : CMakeBundledDocumentationProvider {
  override fun basePath(): Path {
    val prefix = cmakeExecutable()?.toPath()?.toAbsolutePath()?.parent?.parent ?: Path.of("/usr")
    val folders = listOf(prefix.resolve("share/doc"), prefix.resolve("doc")).filter(Files::isDirectory).flatMap { docs ->
      Files.list(docs).use { list -> list.filter { it.fileName.toString().startsWith("cmake") }.sorted().toList() }
    }
    val html = folders.map { it.resolve("html") }
    return html.firstOrNull { Files.isDirectory(it.resolve("command")) } ?: prefix.resolve("share/doc/cmake-data/html")
  }
}
