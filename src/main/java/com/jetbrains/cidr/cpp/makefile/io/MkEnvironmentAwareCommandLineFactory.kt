/*
 * Lets anything that knows its toolchain environment build command lines: the default method hands
 * the work to the toolchain's build utility. The companion turns a plain environment-aware object
 * into such a factory.
 */
package com.jetbrains.cidr.cpp.makefile.io

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.nio.file.Path

/**
 * Builds command lines that run in the toolchain's environment, with the variables of the system as well.
 */
interface MkEnvironmentAwareCommandLineFactory : MkCommandLineFactory, MkEnvironmentAware {
  /**
   * In this body `this.environment` is the toolchain environment, while the bare `environment` is
   * the map of extra variables; the parsed arguments are passed as their raw values.
   */
  override fun buildCommandLine(executable: MkParsedArg,
                                workingDirectory: Path,
                                arguments: List<MkParsedArg>,
                                environment: Map<String, String>,
                                usePty: Boolean): GeneralCommandLine =
    CPPBuildUtil.buildCommandLine(this.environment, executable.value, workingDirectory, arguments.map(MkParsedArg::value), true,
                                  environment, usePty)

  companion object {
    fun asCommandLineFactory(environmentAware: MkEnvironmentAware): MkCommandLineFactory =
      object : MkEnvironmentAwareCommandLineFactory {
        // Read once, when the factory is made; later changes on the wrapped object are not seen.
        override val environment: CPPEnvironment = environmentAware.environment
      }
  }
}
