package com.jetbrains.cidr.cpp.makefile.io

import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

/**
 * Something that works in the toolchain environment of a Makefile project.
 */
interface MkEnvironmentAware {
  val environment: CPPEnvironment
}
