/*
 * Resolves the executable for a named coverage tool and turns it into a ready command line.
 * getCommandLine asks findTool, which runs the search in doFindTool only on its first call and
 * caches the result. The search tries, in order, the user path, the candidate names from
 * getToolsToSearch in the toolset directory and on PATH, xcrun on macOS, and finally a path
 * assembled for WSL or remote toolchains. When the result is xcrun, the tool name is stored as its
 * first parameter.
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

class CoverageToolFinder(
  private val toolName: String,
  private val preferVersion: Version?,
  private val userPath: String?,
  private val toolSetDirectory: String?,
  private val environment: CidrToolEnvironment
) {

  /**
   * Guards the one-time search; a null result is cached as well, so later calls never search
   * again.
   */
  private var isPrecalculated = false
  private var toolPath: String? = null
  private val parameters = mutableListOf<String>()

  fun getCommandLine(): GeneralCommandLine? {
    if (!findTool()) return null
    return GeneralCommandLine(toolPath).withParameters(parameters)
  }

  private fun findTool(): Boolean {
    if (!isPrecalculated) {
      isPrecalculated = true
      toolPath = doFindTool()
      cidrCoverageLog.info("$toolName to use: $toolPath")
    }

    if (toolPath.isNullOrEmpty()) {
      return false
    }

    // xcrun needs the tool name as its first argument to dispatch to it; the isEmpty check stops
    // repeated calls from adding the name twice.
    if (File(toolPath!!).name == "xcrun" && parameters.isEmpty()) {
      parameters.add(toolName)
    }

    return true
  }

  private fun doFindTool(): String? {
    // A non-empty user path wins outright and is returned without checking that the file exists.
    if (!userPath.isNullOrEmpty()) return userPath

    val toolsToSearch = getToolsToSearch()

    // Check tool in toolset location
    val toolSetFiles = mutableListOf<File>()
    toolSetDirectory?.also {
      // Collects every file under the toolset directory whose name starts with toolName, such as
      // "llvm-cov-14.exe", so that the loop below can match candidates by name without extension.
      FileUtil.processFilesRecursively(File(toolSetDirectory)) { file ->
        if (file.isFile && file.name.startsWith(toolName)) toolSetFiles.add(file)
        true
      }
    }
    // Candidates are tried in order, and each one is checked in the toolset directory before PATH,
    // so a more specific versioned name found anywhere beats the plain name.
    toolsToSearch.forEach { toolName ->
      val toolInToolSetDir = toolSetFiles.find { it.nameWithoutExtension == toolName }
      if (toolInToolSetDir != null) return toolInToolSetDir.path

      // Check tool in PATH
      val toolInPath = PathEnvironmentVariableUtil.findInPath(toolName)
      if (toolInPath != null) return toolInPath.path
    }

    // All attempts to find tool are failed
    // Our last attempts are :
    // - to search llvm-cov using xcrun;
    // - to reconstruct full llvm-cov path from toolSetDirectory.
    if (SystemInfo.isMac) {
      val xcrun = PathEnvironmentVariableUtil.findInPath("xcrun")
      if (xcrun != null) return xcrun.path
    }

    // For WSL or remote hosts the path is assembled without checking that the file exists.
    if (environment is CPPEnvironment && (environment.toolSet.isWSL || environment.hostMachine.isRemote)) {
      return if (toolSetDirectory != null) {
        FileUtil.join(toolSetDirectory, toolName)
      }
      else {
        FileUtil.join("/usr/bin", toolName)
      }
    }

    return null
  }

  private fun getToolsToSearch(): List<String> {
    val toolsToSearch = mutableListOf<String>()
    // For toolName "llvm-cov" and version 14.0.6 on macOS this yields llvm-cov-mp-14.0.6,
    // llvm-cov-mp-14.0, llvm-cov-mp-14, llvm-cov-mp, then llvm-cov-14.0.6, llvm-cov-14.0,
    // llvm-cov-14, llvm-cov.
    if (preferVersion != null) {
      // Versioned "-mp" names are searched only on macOS
      if (SystemInfo.isMac) {
        toolsToSearch.addAll(
          listOf(
            "$toolName-mp-${preferVersion.major}.${preferVersion.minor}.${preferVersion.bugfix}",
            "$toolName-mp-${preferVersion.major}.${preferVersion.minor}",
            "$toolName-mp-${preferVersion.major}",
            "$toolName-mp"
          )
        )
      }

      toolsToSearch.addAll(
        listOf(
          "$toolName-${preferVersion.major}.${preferVersion.minor}.${preferVersion.bugfix}",
          "$toolName-${preferVersion.major}.${preferVersion.minor}",
          "$toolName-${preferVersion.major}",
          toolName
        )
      )
    }

    else {
      toolsToSearch.add(toolName)
    }

    return toolsToSearch
  }

}
