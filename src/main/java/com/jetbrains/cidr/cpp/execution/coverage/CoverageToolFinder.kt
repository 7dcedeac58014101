/*
 * The tool is looked up in this order: the user path, then versioned names in the toolset
 * directory and on PATH, then xcrun on macOS, then the bare tool name inside the toolset directory
 * on WSL. The first lookup's result is cached, including a null result. When the path is xcrun,
 * commandLine runs "xcrun <toolName>".
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/**
 * Resolves a coverage tool once per instance and builds its command line.
 */
internal class CoverageToolFinder(
  private val toolName: String,
  private val preferVersion: Version?,
  private val userPath: String?,
  private val toolSetDirectory: String?,
  private val environment: CidrToolEnvironment
) {
  /**
   * The result is resolved and logged once, even when nothing was found.
   */
  private var isPrecalculated = false
  private var toolPath: String? = null
  /**
   * This holds at most the tool name, added only for xcrun. The isEmpty check stops repeated
   * commandLine calls from adding it again.
   */
  private val parameters = mutableListOf<String>()

  val commandLine: GeneralCommandLine?
    get() {
      if (!findTool()) {
        return null
      }

      // toolPath is non-null here because findTool returns true only for a non-empty path.
      return GeneralCommandLine(toolPath!!).withParameters(parameters)
    }

  private fun findTool(): Boolean {
    if (!isPrecalculated) {
      isPrecalculated = true
      toolPath = doFindTool()
      cidrCoverageLog.info("$toolName to use: $toolPath")
    }
    // The local copy allows a smart cast of the mutable property.
    val toolPath = toolPath
    if (!toolPath.isNullOrEmpty()) {
      if (File(toolPath).name == "xcrun" && parameters.isEmpty()) {
        parameters.add(toolName)
      }
      return true
    }

    return false
  }

  private fun doFindTool(): String? {
    // A user-configured path is returned without checking that it exists.
    if (!userPath.isNullOrEmpty()) return userPath

    val toolsToSearch = getToolsToSearch()

    val toolSetFiles = mutableListOf<File>()
    if (toolSetDirectory != null) {
      // Every regular file under the directory, at any depth, is collected when its name starts
      // with toolName. Returning true continues the walk.
      FileUtil.processFilesRecursively(File(toolSetDirectory)) { file: File? ->
        if (file!!.isFile && file.name.startsWith(toolName)) {
          toolSetFiles.add(file)
        }
        true
      }
    }

    // Candidates go from most to least specific, and each one checks the toolset files before
    // PATH. So a versioned tool on PATH beats an unversioned one in the toolset directory.
    for (toolToSearch in toolsToSearch) {
      // nameWithoutExtension lets a file such as llvm-cov.exe match the candidate llvm-cov.
      toolSetFiles.find { it.nameWithoutExtension == toolToSearch }?.let {
        return it.path
      }

      PathEnvironmentVariableUtil.findInPath(toolToSearch)?.let {
        return it.path
      }
    }

    if (SystemInfo.isMac) {
      PathEnvironmentVariableUtil.findInPath("xcrun")?.let {
        return it.path
      }
    }

    // on WSL, fall back to the tool name inside the toolset directory
    val toolSet = (environment as? CPPEnvironment)?.toolSet
    // A non-CPP environment or a missing toolset counts as not WSL.
    if (toolSet?.isWSL ?: false) {
      return FileUtil.join(toolSetDirectory, toolName)
    }

    return null
  }

  private fun getToolsToSearch(): List<String> {
    val toolsToSearch = mutableListOf<String>()

    // For version 14.0.6 on macOS, the order is llvm-cov-mp-14.0.6, -mp-14.0, -mp-14 and -mp, then
    // llvm-cov-14.0.6, -14.0, -14 and finally llvm-cov.
    if (preferVersion != null) {
      if (SystemInfo.isMac) {
        toolsToSearch.addAll(listOf<String>(
          "${toolName}-mp-${preferVersion.major}.${preferVersion.minor}.${preferVersion.bugfix}", // full version
          "${toolName}-mp-${preferVersion.major}.${preferVersion.minor}", // without bugfix
          "${toolName}-mp-${preferVersion.major}", // only major
          "${toolName}-mp", // universal
        ))
      }

      toolsToSearch.addAll(listOf<String>(
        "$toolName-${preferVersion.major}.${preferVersion.minor}.${preferVersion.bugfix}", // full version
        "$toolName-${preferVersion.major}.${preferVersion.minor}", // without bugfix
        "$toolName-${preferVersion.major}", // only major
        toolName, // universal
      ))
    } else {
      toolsToSearch.add(toolName) // universal
    }

    return toolsToSearch
  }
}
