/*
 * Works out where the make executable is for a toolchain environment. getMakeLocations uses the
 * environment's configured make path, or getDefaultMakeExecutable when none is set, and returns
 * that one path. Path conversion between local and environment forms is delegated to the
 * environment's own path mapper.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators

import com.intellij.openapi.util.SystemInfo
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.io.CPPLocalPathFactory
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper.Companion.asPathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

class MkEnvironmentBasedMakeLocator(
  override val environment: CPPEnvironment,
) : MkAbstractMakeLocator(), MkPathMapper by environment.asPathMapper(), MkEnvironmentAware {

  @RequiresBackgroundThread
  override fun getMakeLocations(): List<String> {
    val makeExecutable = with(CPPLocalPathFactory) {
      // A configured executable always wins; the default is used only when environment.make or its
      // executablePath is null.
      val localMakePath = getPath(environment.make?.executablePath ?: getDefaultMakeExecutable())
      // A remote environment on a Windows host needs the path in the environment's own form
      (if (SystemInfo.isWindows && environment.hostMachine.isRemote) localMakePath.toEnvPath() else localMakePath.toString())
    }
    // The result always holds exactly one candidate.
    return listOf(makeExecutable)
  }

  @RequiresBackgroundThread
  override fun getDefaultMakeExecutable(): String {
    return when {
      environment.isMinGW() -> "mingw32-make.exe"
      // /usr/bin/make is mapped to a local path; if that mapping yields null, the bare name "make"
      // is returned instead.
      environment.isCygwin() -> MkParsedArg("/usr/bin").resolve("make").toLocalPath()?.toString() ?: "make"
      else -> "make"
    }
  }
}
