package com.jetbrains.cidr.lang.toolchains

import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import java.io.File

/**
 * Where tools run: the host machine and how its paths map to local ones. This one is the local
 * machine, whose paths need no mapping.
 */
open class CidrToolEnvironment {
  open val hostMachine: HostMachine get() = LocalHost.INSTANCE

  /**
   * The local path of [path] as the environment printed it; [baseDir] is the directory a relative
   * path is meant from.
   */
  open fun toLocalPath(baseDir: File?, path: String): String = path

  /**
   * The local path of a path the tools report.
   */
  open fun toLocalPath(path: String): String = toLocalPath(null, path)

  /**
   * The path the tools see for a local path.
   */
  open fun toEnvPath(localPath: String): String = localPath

  /** Windows hosts accept both separators; the others only "/". */
  open val supportedFileSeparators: CidrFileSeparators
    get() = if (hostMachine.osType == com.jetbrains.cidr.toolchains.OSType.WIN) CidrFileSeparators.WINDOWS_UNIX else CidrFileSeparators.UNIX

  /** What a command line is prepared for: building, or running the built program. */
  enum class PrepareFor { BUILD, RUN }

  /**
   * Sets up [commandLine] to run in this environment; the local machine needs nothing.
   */
  @Throws(com.intellij.execution.ExecutionException::class)
  open fun prepare(commandLine: com.intellij.execution.configurations.GeneralCommandLine, prepareFor: PrepareFor) {
  }
}
