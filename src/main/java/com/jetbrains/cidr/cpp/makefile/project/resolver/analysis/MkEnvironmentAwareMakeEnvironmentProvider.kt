/*
 * Supplies the C and C++ compiler arguments for make from a CPP environment's toolchain. For
 * Cygwin, custom compiler paths are mapped into environment paths; otherwise they pass through
 * unchanged. The companion wraps a CPPEnvironment, or a MakefileResolverState's environment, in an
 * anonymous implementation, so both properties read through toEnvPathOf.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.jetbrains.cidr.cpp.io.CPPLocalPathFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import java.nio.file.InvalidPathException

interface MkEnvironmentAwareMakeEnvironmentProvider : MkMakeEnvironmentProvider, MkEnvironmentAwarePathMapper {
  override val cc: MkParsedArg?
    get() = environment.toEnvPathOf { toolchain -> toolchain.customCCompilerPath }

  override val cxx: MkParsedArg?
    get() = environment.toEnvPathOf { toolchain -> toolchain.customCXXCompilerPath }

  companion object {
    fun CPPEnvironment.asMakeEnvironmentProvider(): MkMakeEnvironmentProvider {
      return object : MkEnvironmentAwareMakeEnvironmentProvider {
        override val environment: CPPEnvironment = this@asMakeEnvironmentProvider
      }
    }

    fun MakefileResolverState.asMakeEnvironmentProvider(): MkMakeEnvironmentProvider {
      return environment.asMakeEnvironmentProvider()
    }

    /**
     * Gives Java callers a distinct method name for this overload.
     */
    @JvmName("makeEnvironmentProviderOf")
    fun asMakeEnvironmentProvider(resolverState: MakefileResolverState): MkMakeEnvironmentProvider =
      resolverState.asMakeEnvironmentProvider()
  }

  /**
   * Returns null when the toolchain has no custom path, or when a Cygwin local path string cannot
   * be parsed. Otherwise the parsed path is converted with toEnvPath.
   */
  private fun CPPEnvironment.toEnvPathOf(selectPath: (CPPToolchains.Toolchain) -> String?): MkParsedArg? {
    val localOrEnvPath = selectPath(this.toolchain)
    return if (isToolchainHoldingLocalPaths(this)) {
      val localPath = localOrEnvPath ?: return null
      val path = try {
        CPPLocalPathFactory.getPath(localPath)
      }
      catch (e: InvalidPathException) {
        null
      } ?: return null
      path.toEnvPath()
    } else {
      // For non-Cygwin environments the selected string is already usable and is wrapped as is.
      localOrEnvPath?.let { MkParsedArg(it) }
    }
  }

  // Cygwin toolchains hold local paths that have to be mapped to environment paths.
  private fun isToolchainHoldingLocalPaths(cppEnvironment: CPPEnvironment): Boolean {
    return cppEnvironment.isCygwin
  }
}
