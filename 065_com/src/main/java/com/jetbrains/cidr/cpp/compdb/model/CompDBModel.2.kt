package com.jetbrains.cidr.cpp.compdb.model

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.io.File

/**
 * Without an environment the host OS decides the quoting rules: Windows shell on Windows, bash
 * elsewhere.
 */
internal fun argsFormat(environment: CPPEnvironment?): CidrCompilerSwitches.Format =
  if (environment == null) (if (SystemInfo.isWindows) CidrCompilerSwitches.Format.WINDOWS_SHELL else CidrCompilerSwitches.Format.BASH_SHELL)
  else environment.flagsFormat

internal fun toLocalFile(environment: CPPEnvironment?, path: String, baseDir: File? = null): File =
  File(if (environment == null) path else environment.toLocalPath(baseDir, path) ?: "")


internal fun toLocalExecutable(environment: CPPEnvironment?, path: String, baseDir: File? = null): File =
  environment?.let {
    val result = it.resolveEnvPathToLocalExecutable(baseDir, path)
    // Unresolved executables become an empty path so the caller reports
    // CantFindCompilerExecutable.
    File(if (result.isResolvedToExecutable) result.path else "")
  }
  ?: File(path)
