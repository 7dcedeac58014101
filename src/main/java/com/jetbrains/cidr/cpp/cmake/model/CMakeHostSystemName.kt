/*
 * Maps the toolchain host machine's OS to CMake host system names, reporting macOS as Darwin.
 */
package com.jetbrains.cidr.cpp.cmake.model

import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

enum class CMakeHostSystemName {
  Linux, Windows, Darwin, FreeBSD;

  companion object {
    fun fromCppEnvironment(env: CPPEnvironment): CMakeHostSystemName {
      return when (val os = env.hostMachine.os) {
        OS.Linux -> Linux
        OS.macOS -> Darwin
        OS.Windows -> Windows
        OS.FreeBSD -> FreeBSD
        // Any other OS fails instead of getting a default name.
        OS.Other -> throw IllegalArgumentException("Unknown host OS: " + os)
      }
    }
  }
}
