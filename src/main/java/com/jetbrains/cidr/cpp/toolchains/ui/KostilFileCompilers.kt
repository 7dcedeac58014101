package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.cpp.toolchains.CPPToolchains

/**
 * The compilers found for MSVC toolchains (clang-cl installations): detected once per process.
 */
class KostilFileCompilers {
  /** Returns when the detection has run. */
  fun waitCompilersComputing() {
    CPPToolchains.autodetectCustomMSVCCompiler()
  }

  companion object {
    @JvmStatic
    val instance: KostilFileCompilers = KostilFileCompilers()
  }
}
