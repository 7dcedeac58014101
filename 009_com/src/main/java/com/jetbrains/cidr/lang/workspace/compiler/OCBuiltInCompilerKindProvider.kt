package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.util.io.FileUtil

class OCBuiltInCompilerKindProvider: OCCompilerKindProvider {

  override fun getCompilerKinds(): List<OCBuiltInCompilerKind> = listOf(
    GCCCompilerKind,
    ClangCompilerKind,
    MSVCCompilerKind,
    NVCCCompilerKind,
    ClangClCompilerKind,
    UnknownCompilerKind
  )

  /**
   * Only the file name without extension is matched, so "/usr/bin/gcc-12.exe" is looked up as
   * "gcc-12".
   */
  override fun compilerByExecutable(executableLocation: String): OCCompilerKind? {
    val name = FileUtil.toSystemIndependentName(executableLocation).split('/').last().let {
      FileUtil.getNameWithoutExtension(it)
    }

    // A key matches when it stands alone or is bounded by non-word characters or digits, e.g.
    // "x86_64-gcc-12" matches "gcc" but "mygcc" does not. Map order decides between several
    // matches, so "cl" is tried before "clang-cl".
    return compilerCache.entries.find { (key, _) ->
      val regex = "(.*?(\\W|\\d))?${Regex.escape(key)}((\\W|\\d).*)?"
      name.matches(Regex(regex, RegexOption.IGNORE_CASE))
    }?.value
  }

  /**
   * Ids are compared case-insensitively; null or unknown ids give UNKNOWN, never null.
   */
  override fun compilerByCmakeId(cmakeId: String?): OCCompilerKind? = when {
    GNU_ID.equals(cmakeId, ignoreCase = true) -> OCCompilerKind.GCC
    CLANG_ID.equals(cmakeId, ignoreCase = true) ||
      APPLE_CLANG_ID.equals(cmakeId, ignoreCase = true) -> OCCompilerKind.CLANG
    MSVC_ID.equals(cmakeId, ignoreCase = true) -> OCCompilerKind.MSVC
    NVCC_ID.equals(cmakeId, ignoreCase = true) -> OCCompilerKind.NVCC
    CLANG_CL_ID.equals(cmakeId, ignoreCase = true) -> OCCompilerKind.CLANG_CL

    else -> OCCompilerKind.UNKNOWN
  }

  companion object {
    const val GNU_ID = "GNU"
    const val CLANG_ID = "Clang"
    const val APPLE_CLANG_ID = "AppleClang"
    const val MSVC_ID = "MSVC"
    const val NVCC_ID = "NVIDIA"
    const val CLANG_CL_ID = "clang-cl"

    private val compilerCache = mapOf(
      "cl" to OCCompilerKind.MSVC,
      "gcc" to OCCompilerKind.GCC,
      "g++" to OCCompilerKind.GCC,
      "cc" to OCCompilerKind.GCC,
      "c++" to OCCompilerKind.GCC,
      "cpp" to OCCompilerKind.GCC,
      "clang" to OCCompilerKind.CLANG,
      "clang++" to OCCompilerKind.CLANG,
      "emcc" to OCCompilerKind.CLANG,
      "em++" to OCCompilerKind.CLANG,
      "nvcc" to OCCompilerKind.NVCC,
      "clang-cl" to OCCompilerKind.CLANG_CL,
    )
  }
}
