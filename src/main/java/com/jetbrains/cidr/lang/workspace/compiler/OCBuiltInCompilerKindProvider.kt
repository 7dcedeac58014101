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
    // matches, so "clang-cl" is tried before "cl" and "clang".
    return compilerCache.entries.find { (key, _) ->
      val regex = "(.*?(\\W|\\d))?${Regex.escape(key)}((\\W|\\d).*)?"
      name.matches(Regex(regex, RegexOption.IGNORE_CASE))
    }?.value
  }

  /**
   * Ids are compared case-insensitively; null or unknown ids give UNKNOWN, never null.
   */
  override fun compilerByCmakeId(cmakeId: String?): OCCompilerKind? = when {
    GNU_ID.equals(cmakeId, ignoreCase = true) -> GCCCompilerKind
    CLANG_ID.equals(cmakeId, ignoreCase = true) ||
      APPLE_CLANG_ID.equals(cmakeId, ignoreCase = true) -> ClangCompilerKind
    MSVC_ID.equals(cmakeId, ignoreCase = true) -> MSVCCompilerKind
    NVCC_ID.equals(cmakeId, ignoreCase = true) -> NVCCCompilerKind
    CLANG_CL_ID.equals(cmakeId, ignoreCase = true) -> ClangClCompilerKind

    else -> UnknownCompilerKind
  }

  companion object {
    const val GNU_ID = "GNU"
    const val CLANG_ID = "Clang"
    const val APPLE_CLANG_ID = "AppleClang"
    const val MSVC_ID = "MSVC"
    const val NVCC_ID = "NVIDIA"
    const val CLANG_CL_ID = "clang-cl"

    // The kind objects themselves, not the deprecated OCCompilerKind constants: those are null when
    // a kind object is initialized before the interface.
    private val compilerCache = mapOf(
      "clang-cl" to ClangClCompilerKind,
      "cl" to MSVCCompilerKind,
      "gcc" to GCCCompilerKind,
      "g++" to GCCCompilerKind,
      "cc" to GCCCompilerKind,
      "c++" to GCCCompilerKind,
      "cpp" to GCCCompilerKind,
      "clang" to ClangCompilerKind,
      "clang++" to ClangCompilerKind,
      "emcc" to ClangCompilerKind,
      "em++" to ClangCompilerKind,
      "nvcc" to NVCCCompilerKind,
    )
  }
}
