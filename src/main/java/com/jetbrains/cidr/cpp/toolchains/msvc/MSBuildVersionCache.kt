/*
 * An application-level cache of the msbuild version reachable through a given PATH value. The
 * version is found by running msbuild.exe --version with that value prepended to PATH and parsing
 * the last stdout line; failures are logged and give null.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Version
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.toolchains.PathPolicy
import com.jetbrains.cidr.toolchains.PathSeparator
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class MSBuildVersionCache {
  private val versions = ConcurrentHashMap<String, Version?>()
  companion object {
    private val LOG = logger<MSBuildVersionCache>()
    private const val MSBUILD_BINARY = "msbuild.exe"
    private const val MSBUILD_VERSION_FLAG = "--version"
  }

  /**
   * ConcurrentHashMap stores no null result, so a failed lookup is retried on the next call for
   * the same PATH value, while a success runs the process only once.
   */
  fun getMSBuildVersion(pathVariable: String): Version? = versions.computeIfAbsent(pathVariable) {
    computeMSBuildVersion(it)
  }

  private fun computeMSBuildVersion(pathVariable: String): Version? {
    val msbuildVersionCommand = GeneralCommandLine()
      .withExePath(MSBUILD_BINARY)
      .withParameters(MSBUILD_VERSION_FLAG)
    CPPToolSet.addToPathVariable(msbuildVersionCommand, PathSeparator.WINDOWS, PathPolicy.PREPEND, pathVariable)

    try {
      val msbuildOutput = CapturingProcessHandler(msbuildVersionCommand).runProcess().stdoutLines
      val output = msbuildOutput.lastOrNull() ?: return null
      return Version.parseVersion(output)
    }
    catch (exception: ExecutionException) {
      LOG.warn("Failed to get msbuild version", exception)
    }
    catch (exception: Exception) {
      // Exceptions the logger says must propagate are rethrown; anything else is logged as an
      // error and yields null.
      if (Logger.shouldRethrow(exception)) throw exception
      LOG.error("Failed to get msbuild version", exception)
    }
    return null
  }
}
