package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import java.nio.charset.Charset

/**
 * The environment variables make runs with: the compilers of the toolchain.
 */
interface MkMakeEnvironmentProvider {
  /** The C compiler, as the build environment names it. */
  val cc: MkParsedArg?

  /** The C++ compiler, as the build environment names it. */
  val cxx: MkParsedArg?

  /** The encoding of what make prints. */
  val defaultCharset: Charset
    get() = Charset.defaultCharset()

  /** `CC` and `CXX` for the compilers that are known. */
  val makeEnvironment: Map<String, String>
    get() = buildMap {
      cc?.let { put("CC", it.value) }
      cxx?.let { put("CXX", it.value) }
    }
}
